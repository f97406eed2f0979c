/*
 * Robolectric tests of the lelink layer. A TCPRemoteListener bound to a loopback ServerSocket is
 * driven by raw HTTP text over real sockets, and its effects are read back from the AirPlaySession
 * singleton and from broadcasts recorded by the shadow application. ReportManager tests write
 * events and flush them to a socket server on port 8848. Their timer is cancelled in every path,
 * so a scheduled flush cannot race the assertions. setUp must create the ReportManager singleton
 * on the main thread before the listener exists, and tearDown stops the listener before closing
 * the socket it accepts on.
 */
package com.hpplay.lelink;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.hpplay.happyplay.AirPlaySession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeLinkTest {
    private Application app;
    private ServerSocket serverSocket;
    /**
     * Built from the application, the bound socket and a null third argument; tests reach it only
     * through client sockets.
     */
    private TCPRemoteListener listener;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // as LeLinkService does: the report singleton is made on the main thread first
        ReportManager.getInstance();
        // Port 0 picks a free port with a backlog of 10; clients find it through getLocalPort, so
        // parallel runs do not collide.
        serverSocket = new ServerSocket(0, 10, loopback);
        listener = new TCPRemoteListener(app, serverSocket, null);
    }

    @After
    public void tearDown() throws IOException {
        listener.stopListening();
        serverSocket.close();
    }

    private Socket connect(InetAddress from) throws IOException {
        Socket s = new Socket(loopback, serverSocket.getLocalPort(), from, 0);
        // The five-second read timeout turns a missing answer into a SocketTimeoutException
        // instead of a hung test.
        s.setSoTimeout(5000);
        return s;
    }

    /**
     * Writes the request and returns whatever a single read delivers, at most 8192 bytes. A reply
     * split across reads is cut short, and end of stream (-1) yields an empty string.
     */
    private static String exchange(Socket s, String request) throws IOException {
        s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        byte[] buf = new byte[8192];
        int n = s.getInputStream().read(buf);
        return n < 0 ? "" : new String(buf, 0, n, StandardCharsets.UTF_8);
    }

    private boolean broadcastSent(String action) {
        // a copy: the server's threads may broadcast while the test reads
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    @Test
    public void serverInfoAndPlayAreAnsweredAndBroadcast() throws Exception {
        try (Socket client = connect(loopback)) {
            String info = exchange(client, "GET /server-info HTTP/1.1\r\nContent-Length: 0\r\n"
                    + "Mobile-Devices-Name: Phone\r\n\r\n");
            assertTrue(info.startsWith("HTTP/1.1 200 OK"));
            assertTrue(info.contains("<string>HappyCast3,1</string>"));
            assertTrue(broadcastSent("com.hpplay.happyplay.aw.DEVICE_NAME"));

            String body = "Content-Location: http://127.0.0.1/movie.mp4\r\nStart-Position: 12\r\n";
            // Content-Length uses body.length(), a char count; it equals the byte count only
            // because the body is ASCII.
            String play = exchange(client, "POST /play HTTP/1.1\r\nContent-Length: " + body.length()
                    + "\r\n\r\n" + body);
            assertTrue(play.contains("ResponseEvent: play"));
        }
        AirPlaySession state = AirPlaySession.getInstance();
        assertEquals("http://127.0.0.1/movie.mp4", state.videoPlayUrl);
        assertEquals("12", state.videoPlayStartTime);
        assertTrue(broadcastSent("com.hpplay.happyplay.aw.STOP_VDIEOVIEW"));
        assertTrue(broadcastSent("com.hpplay.happyplay.aw.START_VIDEOPLAYACTIVITY"));
    }

    @Test
    public void plainRequestsAreReadWhole() throws Exception {
        try (Socket client = connect(loopback)) {
            // a GET without Content-Length
            assertTrue(exchange(client, "GET /server-info HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 200 OK"));
            // headers and the start of the body in one read, the rest in the next
            String body = "Content-Location: http://127.0.0.1/part.mp4\r\nStart-Position: 3\r\n";
            client.getOutputStream().write(("POST /play HTTP/1.1\r\nContent-Length: " + body.length()
                    + "\r\n\r\n" + body.substring(0, 30)).getBytes(StandardCharsets.UTF_8));
            // The pause lets the server consume the headers and first 30 body bytes as one read,
            // so the remainder arrives in a separate read that must be joined to the first.
            Thread.sleep(300);
            assertTrue(exchange(client, body.substring(30)).contains("ResponseEvent: play"));
            assertEquals("http://127.0.0.1/part.mp4", AirPlaySession.getInstance().videoPlayUrl);
            // Content-Length without a space, then a non-numeric one: the connection still answers
            assertTrue(exchange(client, "GET /server-info HTTP/1.1\r\nContent-Length:0\r\n\r\n")
                    .startsWith("HTTP/1.1 200 OK"));
            // A non-numeric Content-Length is sent with no answer expected; the following exchange
            // proves the connection survives it.
            client.getOutputStream().write("POST /stop HTTP/1.1\r\nContent-Length: x\r\n\r\n".getBytes());
            Thread.sleep(300);
            assertTrue(exchange(client, "GET /server-info HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 200 OK"));
        }
    }

    @Test
    public void aClientFromAnotherHostPushesTheFirstOff() throws Exception {
        try (Socket first = connect(loopback)) {
            assertTrue(exchange(first, "GET /server-info HTTP/1.1\r\nContent-Length: 0\r\n\r\n")
                    .startsWith("HTTP/1.1 200 OK"));
            try (Socket second = connect(InetAddress.getByName("127.0.0.2"))) {
                // Polls up to 100 × 50 ms = 5 s for the stop broadcast, since the listener reacts
                // to the second client on its own thread.
                for (int i = 0; i < 100 && !broadcastSent("com.hpplay.happypaly.stoptcpsocket"); i++) {
                    Thread.sleep(50);
                }
                assertTrue(broadcastSent("com.hpplay.happypaly.stop_for_client"));
                // the first responder's receiver closes its socket (delivered on the main looper)
                for (int i = 0; i < 20; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // A read of -1 means the server side closed the first connection rather than
                // merely going quiet.
                assertEquals(-1, first.getInputStream().read());
                assertTrue(exchange(second, "GET /server-info HTTP/1.1\r\nContent-Length: 0\r\n\r\n")
                        .startsWith("HTTP/1.1 200 OK"));
            }
        }
    }

    @Test
    public void aFlushUploadsTheEncodedReportAndEmptiesTheFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mydevice_mac", "02:00:00:00:00:01").commit();
        // An empty scan list gives the report a defined network state instead of whatever the
        // shadow holds by default.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        ReportManager reports = ReportManager.getInstance();
        reports.init(app, "sdk", "dev1", "app1");
        // The token 7 is the value checked in the uploaded event.
        reports.writeEvent("lelink", "play", "http://127.0.0.1/a.mp4", "", "", 0L, 7, 0, "", 0, 0, 0, 0);

        AtomicReference<byte[]> received = new AtomicReference<>();
        AtomicReference<String> requestHead = new AtomicReference<>();
        // the report host data.example is 127.0.0.1 through the hosts file; the server takes its port
        try (ServerSocket reportServer = new ServerSocket(8848, 1, loopback)) {
            Thread serverThread = new Thread(() -> {
                try (Socket s = reportServer.accept()) {
                    InputStream in = s.getInputStream();
                    String head = readHead(in);
                    requestHead.set(head);
                    // The regex keeps only the digits after a Content-Length header whose first
                    // letters may be either case; a missing header makes parseInt throw.
                    int len = Integer.parseInt(head.replaceAll("(?s).*[Cc]ontent-[Ll]ength: (\\d+).*", "$1"));
                    byte[] body = new byte[len];
                    // Reads in a loop because one read may return fewer bytes than asked.
                    for (int off = 0; off < len; ) off += in.read(body, off, len - off);
                    received.set(body);
                    OutputStream out = s.getOutputStream();
                    // Reply body "success&60" is exactly 10 bytes, matching its Content-Length.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nsuccess&60".getBytes());
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            serverThread.start();
            new CacheFlushTask(reports).run();
            // The join is bounded to 5 s so a failed upload reaches the assertions instead of
            // blocking.
            serverThread.join(5000);
        } finally {
            // Cancelling in finally stops the manager's timer even when the upload fails, so it
            // does not fire into later tests.
            reports.timer.cancel();
        }
        assertTrue(requestHead.get().startsWith("POST "));
        assertTrue(requestHead.get().contains("Host: data.example:8848\r\n"));
        byte[] body = received.get();
        // XORing every byte with the same constant undoes the encoding and recovers JSON text.
        for (int i = 0; i < body.length; i++) body[i] ^= 0x78;
        JSONArray items = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("items");
        // The last item is taken because the file may already hold events written before this
        // test.
        JSONObject event = items.getJSONObject(items.length() - 1);
        assertEquals("lelink", event.getString("event_id"));
        assertEquals(7, event.getInt("token"));
        // A successful upload leaves the report file empty rather than deleted.
        assertEquals(0, new File(app.getFilesDir(), "ReportFile").length());
        // the file handle of the run is closed, none is left on the deleted file
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (Files.isSymbolicLink(fd.toPath())) {
                assertFalse(Files.readSymbolicLink(fd.toPath()).toString().endsWith("ReportFile (deleted)"));
            }
        }
    }

    @Test
    public void reportsRecordTheAdAsGivenAndFiveGigahertzWifi() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:00:00:00:00:02");
        shadowOf(info).setSSID("home");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        List<ScanResult> scans = new ArrayList<>();
        // 5180 MHz lies in the 5 GHz band, and the BSSID matches the connection info, which is why
        // "5G" is expected.
        scans.add(ShadowScanResult.newInstance("home", "02:00:00:00:00:02", "", -50, 5180));
        shadowOf(wifi).setScanResults(scans);
        ReportManager reports = ReportManager.getInstance();
        reports.init(app, "sdk", "dev1", "app1");
        // Cancelled before writing so no flush can empty the file before it is read.
        reports.timer.cancel();
        reports.writeAdvertise("ad", 2, 15, 3, "e", "info", 4, 9);
        // Records are CRLF-separated, so the last line is the advertise record just written.
        String[] lines = new String(Files.readAllBytes(reports.reportFile.toPath()),
                StandardCharsets.UTF_8).split("\r\n");
        JSONObject ad = new JSONObject(lines[lines.length - 1]);
        assertEquals(2, ad.getInt("ad_type"));
        assertEquals(3, ad.getInt("ad_pos"));
        assertEquals(4, ad.getInt("end_type"));
        assertEquals("5G", ad.getString("net"));
    }

    @Test
    public void aDelayedPlayLeavesNoWakeLockHeld() {
        // Created directly rather than through a service controller, so appContext must be set by
        // hand.
        LeLinkService service = new LeLinkService();
        service.appContext = app;
        new PlayMessageHandler(service).handleMessage(Message.obtain(null, 110));
        // After handleMessage returns, the most recent wake lock must already be released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Reads one byte at a time until the blank line, so body bytes stay unread in the stream for
     * the caller.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            if (head.toString().endsWith("\r\n\r\n")) break;
        }
        return head.toString();
    }

    @Test
    public void thePausePopupIsAddedAndBackRemovesIt() {
        WindowManager wm = (WindowManager) app.getSystemService("window");
        // Reset first because userStatus is static and may carry over from another test.
        FloatWindowSmallView.userStatus = 0;
        FloatWindows.showSmallWindow(app);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertEquals(1, views.size());
        View popup = views.get(0);
        assertTrue(popup instanceof FloatWindowSmallView);

        // Only a key-down is dispatched; the popup removes itself and sets userStatus to 1 on that
        // alone.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().isEmpty());
        assertEquals(1, FloatWindowSmallView.userStatus);
    }
}
