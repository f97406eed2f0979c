/*
 * Drives the overlay views (screen check, network check, tutorial and welcome) that MdnsManager
 * adds to the window manager, and checks them through the list of views held by Robolectric's
 * shadow of that manager. setUp starts a loopback HTTP stub and makes it the proxy for every URI,
 * so any fetch the views make gets the same fixed body back. The tests press keys on the views and
 * advance the paused main looper's clock to run their delayed steps. tearDown removes every
 * overlay and resets the shared AirPlaySession fields, so each test starts with no views attached
 * and the same session values.
 */
package com.hpplay.player;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.JDNS;
import com.hpplay.happyplay.MdnsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlayScreensTest {
    private Application app;
    private WindowManager wm;
    /**
     * ProxySelector.setDefault is JVM-wide, so the old selector is kept here and restored in
     * tearDown; otherwise later tests would still be sent to a closed stub.
     */
    private ProxySelector savedProxy;
    private ServerSocket apiServer;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // "window" is the value of Context.WINDOW_SERVICE; the shadow of this instance is the one
        // shown() reads views from.
        wm = (WindowManager) app.getSystemService("window");
        // the views fetch from placeholder hosts: every request goes to a local server that
        // answers with the optimisation video's address
        apiServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!apiServer.isClosed()) {
                try (Socket s = apiServer.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 24\r\nConnection: close\r\n\r\nhttp://127.0.0.1/opt.mp4".getBytes());
                    out.flush();
                } catch (IOException e) {
                    // Closing apiServer in tearDown makes the blocked accept throw, and that
                    // exception ends the loop.
                    return;
                }
            }
        });
        // As a daemon, a thread still blocked in accept cannot keep the JVM alive after the tests
        // end.
        t.setDaemon(true);
        t.start();
        savedProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, whatever its host, goes through an HTTP proxy at the stub, so the
                // placeholder hosts never need to resolve or answer.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, apiServer.getLocalSocketAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        MdnsManager.removeScreenCheckView(app);
        MdnsManager.removeNetCheckView(app);
        MdnsManager.removeTutorialView(app);
        MdnsManager.removeWelcomeView(app);
        AirPlaySession.getInstance().networkLevel = 0;
        AirPlaySession.getInstance().hasMirrorService = false;
        AirPlaySession.getInstance().netAlarmEnabled = false;
        ProxySelector.setDefault(savedProxy);
        apiServer.close();
    }

    /**
     * Returns the first attached view of that type, or null once it has been removed or if it was
     * never added.
     */
    private View shown(Class<?> type) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(v)) return v;
        }
        return null;
    }

    /**
     * Sends only ACTION_DOWN, so only handlers that act on the down event respond.
     */
    private static void press(View v, int keyCode) {
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * idleFor runs every main-looper task that falls due within that many milliseconds of fake
     * time, with no real wait; idle(0) runs only tasks already due.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void okOnTheMirrorScreensWarningLeadsToTheResultThatTheNetworkLevelCalls() throws Exception {
        AirPlaySession state = AirPlaySession.getInstance();
        JDNS.getInstance(app);
        state.hasMirrorService = true;
        state.netAlarmEnabled = true;
        ActivityController<Mirror> screen = Robolectric.buildActivity(Mirror.class, new Intent("surfaceView")).setup();
        Mirror mirror = screen.get();
        app.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.CHECK_NET_ALARM"));
        // Delivers the broadcast to the receiver registered on the main looper.
        idle(0);
        Thread.sleep(700); // the warning's timer ticks every 500 ms
        // Runs what the warning's timer thread posted during the real sleep, which makes the Wi-Fi
        // panel visible.
        idle(0);
        assertEquals(View.VISIBLE, mirror.wifiPanel.getVisibility());

        // With level 3, OK adds the screen check at once, the network check after 3 s, and removes
        // the screen check within one more second.
        state.networkLevel = 3;
        mirror.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertNotNull(shown(ScreenCheckView.class));
        idle(3000);
        assertNotNull(shown(NetCheckView.class));
        idle(1000);
        assertNull(shown(ScreenCheckView.class));
        // Removed here so the level-1 branch below starts with no network check attached.
        MdnsManager.removeNetCheckView(app);

        state.networkLevel = 1;
        mirror.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // With level 1 the same key ends, after 4 s, with neither check view attached and the
        // welcome view shown.
        idle(4000);
        assertNull(shown(ScreenCheckView.class));
        assertNull(shown(NetCheckView.class));
        assertNotNull(shown(WelcomeView.class));
        screen.pause().stop().destroy();
    }

    @Test
    public void netCheckOkOpensTheTutorialWhoseLastOkPlaysTheFetchedVideo() throws Exception {
        MdnsManager.showNetCheckView(app);
        press(shown(NetCheckView.class), KeyEvent.KEYCODE_ENTER);
        View tutorial = shown(TutorialView.class);
        assertNotNull(tutorial);
        ((TutorialView) tutorial).handler.sendEmptyMessage(101);
        idle(0);

        press(tutorial, KeyEvent.KEYCODE_DPAD_CENTER);
        // BACK after the first step leaves the tutorial attached; the third centre press after
        // that removes both it and the network-check view.
        press(tutorial, KeyEvent.KEYCODE_BACK);
        assertNotNull(shown(TutorialView.class));
        press(tutorial, KeyEvent.KEYCODE_DPAD_CENTER);
        press(tutorial, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(shown(TutorialView.class));
        assertNull(shown(NetCheckView.class));

        String action = "com.hpplay.happyplay.aw.START_VIDEOPLAYACTIVITY_FOR_GAME";
        boolean sent = false;
        // The broadcast follows a fetch through the stub that the looper cannot step, so this
        // polls in real time for up to 100 × 50 ms, copying the list each round because it may
        // grow meanwhile.
        for (int i = 0; i < 100 && !sent; i++) {
            Thread.sleep(50);
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                sent |= action.equals(intent.getAction());
            }
        }
        assertTrue(sent);
        // Equals the stub's body, which shows the URL came from the fetch and not from the intent.
        assertEquals("http://127.0.0.1/opt.mp4", AirPlaySession.getInstance().videoPlayUrl);
    }

    @Test
    public void welcomeClosesItselfAfterThreeSeconds() {
        MdnsManager.showWelcomeView(app);
        // At 2.9 s the view is still attached, and by 3.1 s it is gone, which bounds the
        // self-close delay around 3 s.
        idle(2900);
        assertNotNull(shown(WelcomeView.class));
        idle(200);
        assertNull(shown(WelcomeView.class));
    }
}
