/*
 * Runs the SDK end to end inside Robolectric, as a host app would. It fakes a connected Wi-Fi
 * network, builds AllCast with printing callbacks, starts the daemon service and then the AirPlay
 * and DMR services, and stops them in reverse order. Between steps, runFor drives the simulated
 * Android loop: it advances the main looper by the real time that passed, creates and starts any
 * service or activity the SDK asked for, tears down those that stopped or finished, and prints the
 * SDK's state only when it changes. The services and activities fields record what is currently
 * up.
 */
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.hpplay.happyplay.AllCast;
import com.hpplay.happyplay.OnAirPlayEventListener;
import com.hpplay.happyplay.OnSlideShowEventListener;
import com.hpplay.happyplay.iControl;
import com.hpplay.happyplay.iRAOP;
import com.hpplay.happyplay.iSlideShow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, and no more: an Android TV app that embeds the SDK, run under Robolectric.
 * It hands the SDK a player that prints every call, starts the SDK, keeps Android's main looper and
 * clock in step with real time, creates the services and activities the SDK asks for, and prints the
 * SDK's state whenever it changes. Run: mvn -q test -Dtest=ExampleHost -Dexample.seconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Every line gets this prefix, so the host's output can be told apart in the console.
     */
    static void print(String line) {
        System.out.println("[host] " + line);
    }

    /** The caller's player: it prints what the SDK asks of it. */
    static class PrintingPlayer implements iControl {
        public void setVideoUrl(String s, String url, float start, String type, String client, OnAirPlayEventListener l) {
            print("iControl.setVideoUrl(" + s + ", " + url + ", " + start + ", " + type + ", " + client + ")");
        }
        public void play(String s) { print("iControl.play(" + s + ")"); }
        public void pause(String s) { print("iControl.pause(" + s + ")"); }
        public void stop(String s) { print("iControl.stop(" + s + ")"); }
        public void seekTo(String s, int ms) { print("iControl.seekTo(" + s + ", " + ms + ")"); }
        public void setVolume(String s, int v) { print("iControl.setVolume(" + s + ", " + v + ")"); }
        public void setMute(String s, boolean m) { print("iControl.setMute(" + s + ", " + m + ")"); }
        /**
         * The query methods return 0 or false, so the SDK sees an empty, idle player.
         */
        public int getDuration(String s) { print("iControl.getDuration(" + s + ")"); return 0; }
        public int getCurrentPosition(String s) { print("iControl.getCurrentPosition(" + s + ")"); return 0; }
        public boolean isPlaying(String s) { print("iControl.isPlaying(" + s + ")"); return false; }
        public void onPhotoDisplay(String s, String path, String source) { print("iControl.onPhotoDisplay(" + s + ", " + path + ", " + source + ")"); }
        public void onPhotoDispose() { print("iControl.onPhotoDispose()"); }
        public void onScreenCodeShow(String code, int ms) { print("iControl.onScreenCodeShow(" + code + ", " + ms + ")"); }
        public void onScreenCodeDispose(String code) { print("iControl.onScreenCodeDispose(" + code + ")"); }
    }

    /** The caller's music display. */
    static class PrintingMusic implements iRAOP {
        public void DestroySession() { print("iRAOP.DestroySession()"); }
        public void InitSession() { print("iRAOP.InitSession()"); }
        /**
         * Only the length is printed, since the bytes are binary.
         */
        public void SetDmap(byte[] d) { print("iRAOP.SetDmap(" + d.length + " bytes)"); }
        public void SetImage(byte[] d) { print("iRAOP.SetImage(" + d.length + " bytes)"); }
        public void SetProgress(long start, long cur, long end, int st) { print("iRAOP.SetProgress(" + start + ", " + cur + ", " + end + ", " + st + ")"); }
        public void Show() { print("iRAOP.Show()"); }
    }

    /** The caller's slideshow. */
    static class PrintingSlideShow implements iSlideShow {
        /**
         * Returns null, so the SDK gets no features string back.
         */
        public String getFeatures(String s) { print("iSlideShow.getFeatures(" + s + ")"); return null; }
        public void playByFeatures(int t, String s, String r, String p, OnSlideShowEventListener cb) {
            print("iSlideShow.playByFeatures(" + t + ", " + s + ", " + r + ", " + p + ")");
        }
        public void noticeCacheInfo(String s, int id, String info) { print("iSlideShow.noticeCacheInfo(" + s + ", " + id + ", " + info + ")"); }
        public void stop(String s) { print("iSlideShow.stop(" + s + ")"); }
    }

    /**
     * Running services keyed by class name, so a second start intent for the same class reuses its
     * controller instead of creating another instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Activities that are set up and not yet finished; runFor destroys those that call finish.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Starts empty, so the first printState call always prints.
     */
    private String lastState = "";

    @Test
    public void run() throws Exception {
        String given = System.getProperty("example.seconds", "");
        // Without -Dexample.seconds the main phase lasts 20 s; a non-numeric value makes parseLong
        // throw and fails the run.
        long seconds = given.isEmpty() ? 20 : Long.parseLong(given);
        Application app = RuntimeEnvironment.getApplication();
        // The device is on Wi-Fi, as Android tells its apps.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the ConnectivityManager answer and the sticky broadcast are set, so code that
        // queries the network and code that registers for connectivity changes both see Wi-Fi; a
        // sticky broadcast is delivered as soon as a receiver registers.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        // An empty scan list is set, so Wi-Fi scans return no networks.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        AllCast cast = new AllCast(app, new PrintingPlayer(), new PrintingMusic(), new PrintingSlideShow());
        // The host's own video player also takes LeLink's and DLNA's commands by broadcast.
        IntentFilter playerCommands = new IntentFilter();
        // Each command gets the com.hpplay.happyplay.aw. prefix, so the receiver below hears
        // exactly these seven actions.
        for (String command : Arrays.asList("START_VIDEOPLAYACTIVITY", "STOP_VDIEOVIEW", "RTMP_PLAY", "RTMP_PASUE",
                "RTMP_SEEK", "RTMP_VOLUME", "RTMP_STOP")) {
            playerCommands.addAction("com.hpplay.happyplay.aw." + command);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The URL and start time are read from AllCast when the broadcast arrives, not
                // from the intent.
                print("player broadcast " + intent.getAction() + " url=" + cast.getVideoPlayUrl()
                        + " start=" + cast.getVideoPlayStartTime());
            }
        }, playerCommands);
        cast.setDeviceName("Example TV");
        cast.startDaemonService();
        // One second of looper time lets the daemon service be created and started before the
        // AirPlay and DMR services are asked for.
        runFor(Duration.ofSeconds(1), cast);
        cast.startAirPlayService();
        cast.startDMRService();
        print("started; running for " + seconds + " s");
        runFor(Duration.ofSeconds(seconds), cast);
        // Stopped in the reverse order of starting; the last three seconds let the stop requests
        // and teardown reach the services and be printed.
        cast.stopDMRService();
        cast.stopAirPlayService();
        cast.stopDaemonService();
        runFor(Duration.ofSeconds(3), cast);
        print("ended");
    }

    /** Plays Android for the given time: looper and clock in real time, services and activities. */
    private void runFor(Duration length, AllCast cast) throws Exception {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // A wall-clock deadline; the loop ticks about every 50 ms until it passes.
        long end = System.nanoTime() + length.toNanos();
        long last = System.nanoTime();
        while (System.nanoTime() < end) {
            Thread.sleep(50);
            long now = System.nanoTime();
            // Advancing by the measured gap rather than a fixed 50 ms keeps the simulated clock in
            // step with real time when a tick runs long: a tick that took 80 ms moves the clock 80
            // ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            Intent intent;
            // Drains every queued start request, since several may pile up within one tick.
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(intent);
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                // A stop for a service not in the map, never started here or already down, is
                // ignored.
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                    print("service down: " + intent.getComponent().getClassName());
                }
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                startActivity(intent);
            }
            // An explicit iterator, so finished activities can be removed while walking the list.
            for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> controller = it.next();
                if (controller.get().isFinishing()) {
                    // Runs the rest of the lifecycle in Android's order before the controller is
                    // dropped.
                    controller.pause().stop().destroy();
                    it.remove();
                    print("activity down: " + controller.get().getClass().getName());
                }
            }
            // Iterates over a copy because entries are removed inside the loop, which would break
            // iteration over the map itself.
            for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
                if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                    services.remove(e.getKey());
                    e.getValue().destroy();
                    print("service down (stopped itself): " + e.getKey());
                }
            }
            // Called every tick, but prints only on a change.
            printState(cast);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            // The first start builds and creates the service from the class named in the intent,
            // so that class must be on the test classpath; later starts skip this and only deliver
            // onStartCommand.
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
            print("service up: " + name);
        }
        // Every delivery uses no flags and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        // setup runs create, start, post-create, resume and visible, so the activity is fully
        // shown when it is added.
        activities.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup());
        // A null action prints as an empty string.
        print("activity up: " + name + " " + (intent.getAction() == null ? "" : intent.getAction()));
    }

    private void printState(AllCast cast) {
        String state = "isAirPlayRuning=" + cast.isAirPlayRuning() + " getAirPlayPort=" + cast.getAirPlayPort()
                + " isRaopRuning=" + cast.isRaopRuning() + " getRaopPort=" + cast.getRaopPort()
                + " isDMRRuning=" + cast.isDMRRuning();
        // Compares the whole line, so a change in any single field reprints all five.
        if (!state.equals(lastState)) {
            lastState = state;
            print(state);
        }
    }
}
