package com.hpplay.happyplay;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.hpplay.lelink.FloatWindowSmallView;
import com.hpplay.lelink.ReportManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update, install and statistics jobs against a local server on 127.0.0.1: every request to a
 * placeholder host (*.example) is routed to it as to an HTTP proxy, so no name is resolved.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateInstallTest {
    private static final byte[] APK = "PK\u0003\u0004 served apk bytes".getBytes();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String json = "{}";
    private volatile int status = 200;
    private HttpServer server;
    private ProxySelector savedSelector;
    private Application app;
    private ServiceController<daemonService> controller;
    private daemonService service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            requests.add(exchange.getRequestHeaders().getFirst("Host") + uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            byte[] body = uri.getPath().endsWith(".apk") ? APK : uri.getPath().startsWith("/switchsapi/") ? json.getBytes() : new byte[0];
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        InetSocketAddress local = server.getAddress();
        savedSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getHost().endsWith(".example") ? new Proxy(Proxy.Type.HTTP, local) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        app = RuntimeEnvironment.getApplication();
        // the daemon's local HTTP server takes a free port
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("remote_port", 0).commit();
        AirPlaySession.getInstance().remotePort = 0;
        controller = Robolectric.buildService(daemonService.class).create();
        service = controller.get();
        // the daemon registers its receivers once its start-up has loaded what they need
        waitFor(() -> shadowOf(app).getRegisteredReceivers().stream().map(ShadowApplication.Wrapper::getBroadcastReceiver)
                .anyMatch(r -> r instanceof PackageInstallReceiver));
        AppConfig.channelType = 1;
        AppConfig.channel = "c1";
    }

    @After
    public void tearDown() {
        controller.destroy();
        ProxySelector.setDefault(savedSelector);
        server.stop(0);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first request whose host, path and query start with prefix (other tests' threads may call too). */
    private String request(String prefix) {
        return requests.stream().filter(r -> r.startsWith(prefix)).findFirst().orElse(null);
    }

    private Dialog awaitPrompt() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private Intent awaitInstall() throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        return started[0];
    }

    @Test
    public void offeredUpdateIsPromptedAndOnConfirmDownloadedAndInstalled() throws Exception {
        json = "{\"status\":\"1\",\"data\":{\"channel\":\"c1\",\"switch\":1,\"apkdown\":\"http://updates.example/mini/mini.apk\",\"url\":\"\"}}";
        app.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE"));
        Dialog prompt = awaitPrompt();
        assertNotNull(request("api.example/switchsapi/miniApkchannelDown?channel=c1&version="));

        button(prompt.getWindow().getDecorView(), "确定").performClick();
        File apk = new File(service.getFilesDir(), "mini.apk");
        assertEquals(Uri.fromFile(apk), awaitInstall().getData());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertNotNull(request("updates.example/mini/mini.apk"));
    }

    @Test
    public void cancelledPromptDownloadsNothing() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("happyplay_downtype", 2)
                .putString("happyplay_downtype_url", "http://updates.example/full.apk").commit();
        app.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.CHECK_DOWN_COMPLETEAPK").putExtra("isType", "AirPlay"));
        Dialog prompt = awaitPrompt();

        button(prompt.getWindow().getDecorView(), "取消").performClick();
        waitFor(() -> !service.checkThread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(request("updates.example/"));
        assertFalse(new File(service.getFilesDir(), "full.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downApkBroadcastDownloadsThePlayerAndInstallsIt() throws Exception {
        app.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.DOWN_APK"));
        assertEquals(Uri.fromFile(new File(service.getFilesDir(), "player_tv.apk")), awaitInstall().getData());
    }

    @Test
    public void installedCompanionIsReportedAndItsMiniServiceStarted() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.hpplay.happyplay.aw")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null && !"com.hpplay.happyplay.aw".equals(start.getPackage())) {
        }
        assertNotNull(start);
        assertEquals("android.intent.action.START_LEBO_MINI_SERVICE", start.getAction());
        // the channel is the install channel that the daemon handed the reporter at its start
        waitFor(() -> requests.stream().anyMatch(r -> r.startsWith("api2.vendor.example/?a=vendor_tongji&device_id=")
                && r.contains("&action_id=3&channel=sdk&")));
    }

    @Test
    public void statisticIsTriedThreeTimesOnServerErrors() {
        status = 500;
        assertFalse(StatReporter.fetchWithRetry("http://api2.vendor.example/?a=vendor_tongji&action_id=7"));
        assertEquals(3, requests.stream().filter(r -> r.endsWith("action_id=7")).count());
    }

    @Test
    public void fetchersReadTheirJsonIntoTheState() {
        AirPlaySession state = AirPlaySession.getInstance();
        json = "{\"status\":\"1\",\"data\":{\"posflag\":2,\"actionflag\":1,\"skipad\":[{\"t\":\"15\",\"adt\":10}]}}";
        new AdConfigFetcher(service).run();
        assertEquals(2, state.playPositionFlag);
        assertEquals(1, state.playActionType);
        assertEquals("10", state.getValue("15"));   // the skip time AdActivity reads
        assertNotNull(request("api.castconfig.example/switchsapi/AdcontrChannel?channeltype=SDK&channel=c1&version="));

        json = "{\"status\":\"1\",\"data\":{\"suspendplaysiwtch\":1,\"networksiwtch\":0,\"notletousiwtch\":1}}";
        new ChannelSwitchFetcher(service).run();
        assertFalse(state.netAlarmEnabled);
        assertTrue(state.notToUseSwitch);
        // the suspend-play switch lets a paused status of the host's player show the pause popup
        ReportManager.getInstance(); // made on the main thread, as the services do at start
        Robolectric.buildService(mainServer.class).create();
        app.sendBroadcast(new Intent("com.hpplaysdk.happyplay.QUERY_AIRPLAY_STATUS").putExtra("STATUS", "paused").putExtra("SESSIONID", "s1"));
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream().anyMatch(v -> v instanceof FloatWindowSmallView));
    }

    @Test
    public void cleanupKeepsTheFileBeingDownloadedAndAsksForARestartWhenUnseen() throws Exception {
        File old = new File(service.getFilesDir(), "old.apk");
        File current = new File(service.getFilesDir(), "current.apk");
        File other = new File(service.getFilesDir(), "notes.txt");
        for (File f : new File[] {old, current, other}) {
            assertTrue(f.createNewFile());
        }
        service.currentDownloadFile = current.getAbsolutePath();
        ApkCleanupTask task = new ApkCleanupTask(service);
        task.run();
        assertFalse(old.exists());
        assertTrue(current.exists());
        assertTrue(other.exists());

        // The next tick finds that the browse saw nothing of our service.
        task.run();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.hpplay.happyplay.RESTART_SERVICE", sent.get(sent.size() - 1).getAction());
    }
}
