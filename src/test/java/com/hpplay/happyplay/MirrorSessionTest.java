/*
 * Plays the sender side of a screen-mirroring session against HappyplayMirrorHandler running on
 * its own thread. setUpStream sends an RTSP SETUP with a binary-plist body, and packets with a
 * 128-byte header follow on the same connection. The handler updates the AirPlaySession instance,
 * opens the Mirror activity and sends broadcasts; the tests read these back through the shadow
 * application, polling with waitFor while the main looper idles. HTTP requests from the code under
 * test go through a default ProxySelector to a loopback server that answers 200 and counts them. A
 * separate test covers the timing client's shutdown.
 */
package com.hpplay.happyplay;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.hpplay.player.Mirror;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A scripted mirroring sender on a loopback socket, behind the licence check: the connection goes
 * straight to the handler that mainServer's mirror listener picks on the default (happyplay) path.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorSessionTest {
    private static final byte[] AVCC = {1, 0x42, 0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, (byte) 0xce};

    private Application app;
    /**
     * The session instance outlives each test, so setUp resets the flags the tests check.
     */
    private AirPlaySession state;
    private mainServer server;
    private Socket client;
    private Thread handler;
    private ProxySelector savedProxy;
    private ServerSocket reportServer;
    /**
     * The number of requests the loopback report server has answered.
     */
    private final AtomicInteger reports = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        JDNS.getInstance(app);
        state = AirPlaySession.getInstance();
        state.hasMirrorService = false;
        state.mirrorVideoStop = false;
        new AllCast(app, null).setDisplayFrameRateSwitch(true);
        // The service is built but not created, and the fields its handler uses are set by hand
        // below.
        server = Robolectric.buildService(mainServer.class).get();
        server.appContext = app;
        server.playbackService = state;
        server.responseBuilder = new HTTPResponse();
        server.installChannel = "sdk";
        // the screen's usage report goes to a placeholder host: a local stand-in takes it
        reportServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        // Answers each connection with an empty 200 after a single read of up to 4096 bytes,
        // without parsing the request. Closing reportServer in tearDown makes accept throw, which
        // ends the loop.
        Thread reporter = new Thread(() -> {
            while (true) {
                try (Socket s = reportServer.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                    reports.incrementAndGet();
                } catch (IOException e) {
                    return;
                }
            }
        });
        // A daemon thread, so a blocked accept never keeps the JVM alive.
        reporter.setDaemon(true);
        reporter.start();
        savedProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Every URI is routed through an HTTP proxy at the report server, so a request
                // reaches it whatever host the URL names.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, reportServer.getLocalSocketAddress()));
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        // The list of opened sockets is not kept. tearDown closes the client, and the handler
        // works on the accepted end.
        Socket[] pair = AirPlayWire.pair(new ArrayList<>());
        client = pair[0];
        handler = new Thread(new HappyplayMirrorHandler(server, pair[1]));
        handler.start();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the client ends the handler's input, so the join can return within 5 s.
        client.close();
        handler.join(5000);
        ProxySelector.setDefault(savedProxy);
        reportServer.close();
    }

    private void send(byte[] data) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(data);
        out.flush();
    }

    private void request(String line, int cseq, byte[] body) throws IOException {
        // AirPlayWire.send adds Content-Length and the blank line after the CSeq header.
        AirPlayWire.send(client, line + "\r\nCSeq: " + cseq + "\r\n", body);
    }

    /** The reply's status line; its headers and body are read past. */
    private String reply() throws IOException {
        String reply = AirPlayWire.read(client);
        // Everything up to the first CRLF, for example "RTSP/1.0 200 OK".
        return reply.substring(0, reply.indexOf("\r\n"));
    }

    /** SETUP of the video stream; the packets follow on the same connection. */
    private void setUpStream() throws Exception {
        NSDictionary stream = new NSDictionary();
        // One stream of type 110 with connection ID 7, wrapped in a "streams" array.
        stream.put("type", 110);
        stream.put("streamConnectionID", 7L);
        NSDictionary setup = new NSDictionary();
        setup.put("streams", new NSArray(stream));
        request("SETUP rtsp://127.0.0.1/7 RTSP/1.0", 1, BinaryPropertyListWriter.writeToArray(setup));
        assertEquals("RTSP/1.0 200 OK", reply());
    }

    private static byte[] packet(int type, byte[] payload, float width, float height) {
        // The header is little-endian: payload length at offset 0, type at 4, and width and height
        // as floats at 56 and 60. The payload starts at 128; the rest of the header stays zero.
        ByteBuffer b = ByteBuffer.allocate(128 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, payload.length).putShort(4, (short) type).putFloat(56, width).putFloat(60, height);
        b.position(128);
        b.put(payload);
        return b.array();
    }

    /** A video frame of the given size: one NAL unit behind its 4-byte length. */
    private static byte[] frame(int size) {
        byte[] payload = new byte[size];
        // The length prefix is big-endian (ByteBuffer's default) and excludes itself. frame(1000)
        // gives a prefix of 996 and a 1128-byte packet.
        ByteBuffer.wrap(payload).putInt(size - 4).put((byte) 0x65);
        return packet(0, payload, 0, 0);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        // At most 250 rounds of 20 ms, about 5 s. A timeout fails the test here rather than
        // returning false.
        for (int i = 0; i < 250 && !met; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent started(Class<?> activity) {
        Intent intent;
        // Started activities of other classes are consumed and lost during the search.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(activity.getName())) return intent;
        }
        return null;
    }

    private boolean broadcastSent(String action) {
        // The list is copied first, because the handler thread may record broadcasts while this
        // loops.
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) if (action.equals(i.getAction())) return true;
        return false;
    }

    @Test
    public void framesAreCountedOnTheMirrorScreenWhichClosesAtTeardown() throws Exception {
        setUpStream();
        // A type-1 packet with AVCC and a 1280x720 size opens the screen and announces that size.
        send(packet(1, AVCC, 1280, 720));
        Intent[] open = new Intent[1];
        waitFor(() -> (open[0] = started(Mirror.class)) != null);
        assertEquals("surfaceView", open[0].getAction());
        Intent size = null;
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if ("com.hpplaysdk.happyplay.MIRROR_SIZE_CHANGED".equals(i.getAction())) size = i;
        }
        assertEquals(1280, size.getIntExtra("WIDTH", 0));
        assertEquals(720, size.getIntExtra("HEIGHT", 0));

        // setup runs create, start and resume, so the screen has its views.
        ActivityController<Mirror> screen = Robolectric.buildActivity(Mirror.class, open[0]).setup();

        int bytes = 0;
        for (int n = 0; n < 10; n++) {
            // The lengths are 1000, 1100, ... 1900, which is 14500 bytes in all.
            int length = 1000 + 100 * n;
            send(frame(length));
            bytes += length;
            // The empty type-2 packet after the fifth frame is not counted among the frames or
            // bytes.
            if (n == 4) send(packet(2, new byte[0], 0, 0));
        }
        final int sent = bytes;
        waitFor(() -> state.receivedFrames == 10 && state.receivedBytes == sent);
        assertEquals(10, state.frameCount);

        // the statistics line: received/rendered frames and KB per second over its 2 s sample
        idle(10100);
        // 10 frames in 2 s is 5 per second, and 14500 / 2048 truncates to 7, so the line reads
        // "5/5/7K".
        assertEquals("5/5/" + sent / 2048 + "K", statsLine(screen.get()));

        request("TEARDOWN rtsp://127.0.0.1/7 RTSP/1.0", 3, new byte[0]);
        assertEquals("RTSP/1.0 200 OK", reply());
        // TEARDOWN ends the handler, which clears hasMirrorService and receivedFrames.
        handler.join(5000);
        assertFalse(state.hasMirrorService);
        assertEquals(0, state.receivedFrames);
        // Runs the posted main-looper work, after which MIRROR_STOP has been sent and the screen
        // is finishing.
        idle(0);
        assertTrue(broadcastSent("com.hpplaysdk.happyplay.MIRROR_STOP"));
        assertTrue(screen.get().isFinishing());
        waitFor(() -> reports.get() == 1);
    }

    @Test
    public void theScreenShowsTheLogoLaysOutPerDisplayModeAndExitsOnBackTwice() throws Exception {
        AllCast allCast = new AllCast(app, null);
        allCast.setShowLogo(true);
        allCast.setShowTime(5000);
        allCast.setMirrorDisplayMode(2); // the picture at its own size
        setUpStream();
        // Display mode 2 lays the surface out at exactly this 300x400 size.
        send(packet(1, AVCC, 300, 400));
        Intent[] open = new Intent[1];
        waitFor(() -> (open[0] = started(Mirror.class)) != null);
        Mirror mirror = Robolectric.buildActivity(Mirror.class, open[0]).setup().get();
        idle(0);
        ViewGroup layout = (ViewGroup) ((ViewGroup) mirror.findViewById(android.R.id.content)).getChildAt(0);
        View surface = layout.getChildAt(0);
        View logo = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            // The logo is picked out as the child whose layout width is 118.
            if (layout.getChildAt(i).getLayoutParams().width == 118) logo = layout.getChildAt(i);
        }
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(300, surface.getLayoutParams().width);
        assertEquals(400, surface.getLayoutParams().height);

        allCast.setMirrorDisplayMode(3); // stretched over the screen
        // The mode change reaches the open screen once the looper runs.
        idle(0);
        assertEquals(layout.getWidth(), surface.getLayoutParams().width);
        assertEquals(layout.getHeight(), surface.getLayoutParams().height);

        // Once the 5000 ms show time has passed on the looper, the logo is hidden.
        idle(5000);
        assertEquals(View.INVISIBLE, logo.getVisibility());

        // The first BACK press leaves the screen open and only the second closes it;
        // mirrorVideoStop is set by then.
        for (int n = 0; n < 2; n++) {
            assertFalse(mirror.isFinishing());
            mirror.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            mirror.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        assertTrue(mirror.isFinishing());
        assertTrue(state.mirrorVideoStop);
    }

    @Test
    public void timingClientStopsWhileTheSenderLeavesItsRequestUnanswered() throws Exception {
        try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The 5 s time-out makes a missing timing request fail the test instead of hanging it.
            sender.setSoTimeout(5000);
            NtpSyncThread timing = new NtpSyncThread(InetAddress.getLoopbackAddress(), sender.getLocalPort());
            timing.setDaemon(true);
            timing.start();
            DatagramPacket request = new DatagramPacket(new byte[48], 48);
            sender.receive(request);
            sender.send(new DatagramPacket(new byte[48], 48, request.getSocketAddress())); // the first one is answered
            // The second request is left unanswered, and shutdown must still end the thread.
            sender.receive(request); // the next one is not
            // shutdown runs on its own thread so that, if it blocked, the 3 s join would return
            // and the assertion would fail.
            Thread stop = new Thread(timing::shutdown);
            stop.setDaemon(true);
            stop.start();
            stop.join(3000);
            assertFalse(stop.isAlive());
            timing.join(3000);
            assertFalse(timing.isAlive());
        }
    }

    /** The text of the screen's overlay line that ends in "K". */
    private static String statsLine(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        // Only the direct children of the content's first view are searched. Returns null if none
        // ends in "K".
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TextView) {
                String text = ((TextView) layout.getChildAt(i)).getText().toString();
                if (text.endsWith("K")) return text;
            }
        }
        return null;
    }

    @Test
    public void aTruncatedPacketEndsTheSession() throws Exception {
        setUpStream();
        send(packet(1, AVCC, 1280, 720));
        send(frame(500));
        waitFor(() -> state.receivedFrames == 1);
        // a header that announces 5000 bytes, then only 100 of them and the end of the stream
        byte[] cut = new byte[128 + 100];
        // Takes 228 bytes of frame(5000): the full header announcing 5000 payload bytes, plus the
        // first 100 of them.
        System.arraycopy(frame(5000), 0, cut, 0, cut.length);
        send(cut);
        // The half-close sends end-of-stream in the middle of the payload, while the input stays
        // open so the handler's close can be seen.
        client.shutdownOutput();
        handler.join(5000);
        assertFalse(handler.isAlive());
        assertFalse(state.hasMirrorService);
        // -1 shows that the handler closed its end of the connection.
        assertEquals(-1, client.getInputStream().read());
        idle(0);
        assertTrue(broadcastSent("com.hpplaysdk.happyplay.MIRROR_STOP"));
    }
}
