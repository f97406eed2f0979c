/*
 * Runs daemonService under Robolectric, started the way the host starts it through AllCast, then
 * drives it with broadcasts and checks its servers, receivers and mDNS publications. startDaemon
 * reads the two started-service intents in order and builds the service from the first. send and
 * network idle the main looper, so the receivers have run before any assertion. Real DNS-SD
 * browses run on other threads, so waitFor polls against a deadline while advancing the looper.
 * tearDown destroys the controller and waits for mDNS to stop; a test that destroys the service
 * itself sets controller to null.
 */
package com.hpplay.happyplay;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The daemon of issue 3, started as the host starts it (AllCast) and driven by its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
    private Application app;
    private ShadowApplication shadowApp;
    private AllCast cast;
    /**
     * Null until startDaemon runs, and cleared by a test that destroys the service itself.
     */
    private ServiceController<daemonService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        cast = new AllCast(app, null, null, null);
        // the daemon's local HTTP server takes a free port
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("remote_port", 0).commit();
        AirPlaySession.getInstance().remotePort = 0;
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Waiting for mDNS to stop means the next test starts without this one's publications
            // still running.
            controller.destroy();
            waitFor(() -> !controller.get().mdnsRunning, 20);
        }
    }

    private daemonService startDaemon() {
        // startDaemonService starts daemonService and then SdkServiceForRestart, and the queue is
        // read in that order.
        cast.startDaemonService();
        Intent start = shadowApp.getNextStartedService();
        assertEquals(daemonService.class.getName(), start.getComponent().getClassName());
        assertEquals(SdkServiceForRestart.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // The service is built from the intent the host sent, then created and given one start
        // command (flags 0, start id 1).
        controller = Robolectric.buildService(daemonService.class, start).create().startCommand(0, 1);
        // The receivers may be registered after startCommand returns, so this polls for up to 10
        // s.
        assertTrue(waitFor(this::daemonReceiversRegistered, 10));
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private void network(boolean up) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        idle(); // the START/STOP broadcasts that startServer/stopServer send
    }

    /**
     * Each round advances the main looper's clock by 100 ms and sleeps 20 ms of real time, so both
     * posted work and background threads move on. The deadline is wall-clock: with seconds = 20
     * the loop stops after 20000 ms even though the looper's clock has run further. A timeout or
     * interrupt returns false, so callers assert on the result; tearDown ignores it.
     */
    private static boolean waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    private List<String> started() {
        List<String> names = new ArrayList<>();
        // Drains the queue, so a later call sees only the services started since. Tests also call
        // it just to discard earlier entries.
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private List<String> stopped() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowApp.getNextStoppedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /** Names of the services that a DNS-SD browse of the running daemon sees. */
    // Browses AirPlay and RAOP until both carry the name (RAOP as MAC@name); the AirPlay set goes on being updated.
    private static Set<String> assertPublished(daemonService daemon, String name, int seconds) throws Exception {
        Set<String> airplay = browse("_airplay._tcp");
        Set<String> raop = browse("_raop._tcp");
        assertTrue(waitFor(() -> airplay.contains(name), seconds));
        // For example, a MAC of "02:00:00:00:00:00" becomes "020000000000" and is expected on RAOP
        // as "020000000000@Den".
        String mac = daemon.config.deviceMac.replace(":", "").toUpperCase();
        assertTrue(waitFor(() -> raop.contains(mac + "@" + name), 10));
        // The live AirPlay set is returned so that a caller can wait for a name to disappear.
        return airplay;
    }

    private static Set<String> browse(String type) throws Exception {
        // A concurrent set, because the listener is called from DNSSD's own thread. The browse is
        // never stopped, so the set follows the network for the rest of the run.
        Set<String> names = ConcurrentHashMap.newKeySet();
        DNSSD.browse(type, new BrowseListener() {
            public void serviceFound(DNSSDService b, int flags, int ifIndex, String name, String regType, String domain) {
                names.add(name);
            }

            public void serviceLost(DNSSDService b, int flags, int ifIndex, String name, String regType, String domain) {
                names.remove(name);
            }

            // A failed browse is ignored and shows up only as a waitFor timeout.
            public void operationFailed(DNSSDService b, int errorCode) {
            }
        });
        return names;
    }

    private boolean daemonReceiversRegistered() {
        List<Class<?>> found = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowApp.getRegisteredReceivers()) {
            found.add(w.getBroadcastReceiver().getClass());
        }
        // All three receivers must be present. After destroy the test expects false, which shows
        // that each one was unregistered.
        return found.contains(DaemonReceiver.class) && found.contains(NetworkAndCommandReceiver.class)
                && found.contains(PackageInstallReceiver.class);
    }

    @Test
    public void daemonComesUpAnswersTheQueryAndGoesDownCleanly() {
        daemonService daemon = startDaemon();
        assertNotNull(daemon.jdns);
        assertTrue(daemon.multicastLock.isHeld());
        // The preference held port 0, so the server took a free port, and the config records the
        // port actually bound.
        assertEquals(daemon.httpServer.serverSocket.getLocalPort(), daemon.config.httpPort);
        // No name was set before the start, so the default name is used.
        assertEquals("AirPlay", daemon.deviceName);
        assertNotNull(daemon.config.cpuCode);
        // its own StopDaemon broadcasts (mode 0) do not stop it
        assertFalse(shadowOf(daemon).isStoppedBySelf());

        send(new Intent("com.hpplay.happyplay.daemonQuery"));
        Intent status = null;
        // If several daemonStatus broadcasts were recorded, the last one is the one checked.
        for (Intent i : shadowApp.getBroadcastIntents()) {
            if ("com.hpplay.happyplay.daemonStatus".equals(i.getAction())) {
                status = i;
            }
        }
        assertTrue(status.getBooleanExtra("STATUS", false));

        cast.stopDaemonService();
        assertEquals(daemonService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(SdkServiceForRestart.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        // Stopping through the host only records the stop. destroy runs the service's teardown,
        // and controller is cleared so tearDown does not destroy it a second time.
        controller.destroy();
        controller = null;
        assertFalse(daemonReceiversRegistered());
        assertFalse(daemon.multicastLock.isHeld());
        assertTrue(daemon.httpServer.serverSocket.isClosed());

        // the boot receiver starts and stops the same service
        new bootBroadcast().onReceive(app, new Intent("com.hpplaysdk.happyplay.START_SERVICE"));
        assertEquals(daemonService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        new bootBroadcast().onReceive(app, new Intent("com.hpplaysdk.happyplay.STOP_SERVICE"));
        assertEquals(daemonService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void servicesArePublishedRenamedAndWithdrawnOverMdns() throws Exception {
        cast.setDeviceName("Den");
        // A TXT entry is a length byte followed by that many bytes: 9, then "model=TV1", 10 bytes
        // in all.
        cast.setAirPlayTXTRecord(new byte[] {9, 'm', 'o', 'd', 'e', 'l', '=', 'T', 'V', '1'}, 10);
        daemonService daemon = startDaemon();
        // Publishing begins only once the network is reported up.
        network(true);
        assertTrue(waitFor(() -> daemon.mdnsPublished, 20));
        Set<String> airplay = assertPublished(daemon, "Den", 10);
        // the daemon's own browse (MdnsManager/MdnsBrowser) finds this device's AirPlay service, also
        // when no AllCast was made in its process (started at boot); a browse stopped before it begins never begins
        MdnsManager stopped = new MdnsManager(app);
        // This browse is stopped before it can begin; the check at the end shows it never finds
        // anything.
        stopped.startBrowse();
        stopped.stopBrowse();
        AirPlaySession.getInstance().context = null;
        MdnsManager monitor = daemon.getServiceMonitor();
        monitor.startBrowse();
        assertTrue(waitFor(monitor::isFound, 15));
        monitor.stopBrowse();
        // waitFor must run the full 3 s and come back false.
        assertFalse(waitFor(stopped::isFound, 3));

        // Slot 0 of the host's custom services is published at port 7100, found by a separate
        // browse, then withdrawn.
        assertEquals(0, cast.publishService(0, "Den Remote", "_leboremote._tcp", "local", (short) 7100, (short) 0, new byte[0]));
        idle();
        Set<String> custom = browse("_leboremote._tcp");
        assertTrue(waitFor(() -> custom.contains("Den Remote"), 10));
        cast.removeService(0);
        idle();
        assertTrue(waitFor(() -> !custom.contains("Den Remote"), 10));

        cast.changeDeviceName("Hall");
        idle();
        assertTrue(waitFor(() -> !airplay.contains("Den"), 10));
        // the daemon restarts (RESTART_BONJOUR's message 24) and publishes under the new name
        assertTrue(waitFor(() -> !daemon.mdnsRunning, 20));
        assertTrue(waitFor(() -> daemon.mdnsRunning, 20));
        Set<String> renamed = browse("_airplay._tcp");
        assertTrue(waitFor(() -> renamed.contains("Hall"), 10));
    }

    @Test
    public void networkChangesBringTheServersUpAndDown() throws Exception {
        daemonService daemon = startDaemon();
        // Drains the entries left by startDaemon, so only the servers started by the network
        // change are listed.
        started();
        network(true);
        // serverRunning changes while the broadcast is handled, so no waiting is needed.
        // Publishing is asynchronous and is polled.
        assertTrue(daemon.serverRunning);
        List<String> up = started();
        assertTrue(up.contains(mainServer.class.getName()));
        assertTrue(up.contains(com.hpplay.dlna.dlnaRender.class.getName()));
        assertTrue(up.contains(com.hpplay.lelink.LeLinkService.class.getName()));
        assertTrue(waitFor(() -> daemon.mdnsPublished, 20));

        network(false);
        assertFalse(daemon.serverRunning);
        List<String> down = stopped();
        assertTrue(down.contains(mainServer.class.getName()));
        assertTrue(down.contains(com.hpplay.dlna.dlnaRender.class.getName()));
        assertTrue(down.contains(com.hpplay.lelink.LeLinkService.class.getName()));

        // back at once: mDNS starts again and both services are published
        network(true);
        assertTrue(waitFor(() -> daemon.mdnsRunning, 15));
        assertPublished(daemon, "AirPlay", 15);

        // the soft AP of a Wi-Fi Direct connection brings the servers up again
        network(false);
        started();
        // With the network reported down, these two system properties plus a P2P connection
        // broadcast are what bring the servers up.
        ShadowSystemProperties.override("net.p2p.isSoftap", "true");
        ShadowSystemProperties.override("net.p2p.softap.enable", "true");
        send(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        idle();
        assertTrue(daemon.serverRunning);
        assertTrue(daemon.softApEnabled);
        assertTrue(started().contains(mainServer.class.getName()));
    }

    @Test
    public void switchesDecideWhatStartsAndTheHostStartsAndStopsTheServers() {
        // All three switches are off before the daemon starts. Neither a host request made without
        // a network nor the network coming up then starts anything.
        cast.setAirPlaySwitch(false);
        cast.setDMRSwitch(false);
        cast.setLeLinkSwitch(false);
        daemonService daemon = startDaemon();
        // no network: a start request is not followed
        assertTrue(cast.startAirPlayService());
        idle();
        assertTrue(started().isEmpty());

        network(true);
        assertTrue(daemon.serverRunning);
        assertTrue(started().isEmpty());

        // Once the network is up, explicit host requests start the servers despite the switches.
        cast.startAirPlayService();
        cast.startDMRService();
        idle();
        List<String> up = started();
        assertTrue(up.contains(mainServer.class.getName()));
        assertTrue(up.contains(com.hpplay.dlna.dlnaRender.class.getName()));
        cast.stopAirPlayService();
        cast.stopDMRService();
        idle();
        List<String> down = stopped();
        assertTrue(down.contains(mainServer.class.getName()));
        assertTrue(down.contains(com.hpplay.dlna.dlnaRender.class.getName()));
    }

    @Test
    public void controlBroadcastsReachTheDaemon() {
        daemonService daemon = startDaemon();
        // The toast shows whatever message the config holds.
        daemon.config.toastMessage = "Video is not licensed";
        send(new Intent("com.hpplaysdk.SHOW_GDINFO"));
        assertEquals("Video is not licensed", ShadowToast.getTextOfLatestToast());

        send(new Intent("com.hpplaysdk.RESET_MDNSD"));
        // After the reset, happyplay.dat in the daemon's data directory holds 512 bytes.
        assertEquals(512, new File(daemon.dataDir, "happyplay.dat").length());
        // the native licence check stays unlicensed
        assertEquals(0, daemon.config.authorizationId);

        // the feature bits come from the native library, which stays unlicensed
        daemon.config.mainFeatures = 7;
        send(new Intent("com.hpplaysdk.CHECK_FEATURES"));
        // The load runs in the background, and the flag clears when it is done.
        assertTrue(waitFor(() -> !daemon.loadingFeatures, 5));
        assertEquals(0, daemon.config.mainFeatures);

        // the check for a downloaded package, asked without extras: no type
        send(new Intent("com.hpplaysdk.happyplay.aw.CHECK_DOWN_COMPLETEAPK"));
        assertEquals("", daemon.apkType);

        send(new Intent("com.hpplaysdk.SYNC_TO_DEVICE").putExtra("STATUS", false));
        // The STATUS extra is stored as the sync preference. Reading it with a default of true
        // shows it was written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("happyplay_enable_sync_to_device", true));

        // Sent from outside, without extras, this broadcast makes the service stop itself, unlike
        // the daemon's own StopDaemon broadcasts.
        send(new Intent("com.hpplaysdk.happyplay.StopDaemon"));
        assertTrue(shadowOf(daemon).isStoppedBySelf());
    }
}
