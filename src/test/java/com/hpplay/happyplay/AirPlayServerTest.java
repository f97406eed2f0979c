/*
 * Drives the AirPlay service in-process under Robolectric, with the test acting as the client over
 * loopback sockets. setUp puts the shared AirPlaySession singleton into the state a passing
 * licence leaves. It also swaps the control channel for a recorder that appends to calls, builds
 * mainServer (which stops itself), and fills in the fields the skipped start would have set. Each
 * test then does one of two things: it runs a listener thread on a real ServerSocket, or it hands
 * one end of a socket pair to AirPlayConnection, HappyplayMirrorHandler or a SessionEntry. It then
 * reads what the server writes back. tearDown closes the listening and client sockets before
 * joining threads, so blocked accepts and reads return.
 */
package com.hpplay.happyplay;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.hpplay.lelink.ReportManager;
import com.hpplay.player.Launcher;
import com.hpplay.player.Photo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static com.hpplay.happyplay.AirPlayWire.pair;
import static com.hpplay.happyplay.AirPlayWire.read;
import static com.hpplay.happyplay.AirPlayWire.send;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * mainServer, the AirPlay service. Its licence check stays in force (the natives are unlicensed), so
 * each test starts behind it: the state is set as a good licence leaves it and the test plays the
 * client on loopback sockets.
 */
@RunWith(RobolectricTestRunner.class)
public class AirPlayServerTest {
    /**
     * Session id sent by every client request here; reverse() registers its SessionEntry under it,
     * so the server's events for this session go to that socket.
     */
    private static final String SID = "0b5a7e1c-2d3f-4a5b-8c9d-1e2f3a4b5c6d";
    private static final String LOOPBACK = "127.0.0.1";

    private Application app;
    /**
     * The process-wide session singleton; its fields outlive a test, so setUp and several tests
     * reset the ones they depend on.
     */
    private AirPlaySession state;
    private mainServer server;
    /**
     * Records what the server asks of the stub control channel, in order; synchronized because
     * connection threads add to it while the test thread reads and compares it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every socket a test opens, closed in tearDown so connection threads blocked on reads come to
     * an end.
     */
    private final List<Socket> sockets = new ArrayList<>();
    /**
     * Threads joined in tearDown after their sockets are closed.
     */
    private final List<Thread> threads = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Sets JDNS's static context by reflection so code that reads it finds the test
        // application.
        ReflectionHelpers.setStaticField(JDNS.class, "context", app);
        state = AirPlaySession.getInstance();
        // Stub player: only setVideoUrl, play, stop and the screen-code calls are recorded; the
        // duration of 120000 ms and position of 30000 ms reappear as 120 and 30 seconds in status
        // events.
        state.controlChannel = new iControl() {
            public void setVideoUrl(String s, String url, float start, String type, String client, OnAirPlayEventListener l) {
                calls.add("setVideoUrl " + url);
            }
            public void play(String s) { calls.add("play"); }
            public void pause(String s) { }
            public void stop(String s) { calls.add("stop"); }
            public void seekTo(String s, int ms) { }
            public void setVolume(String s, int v) { }
            public void setMute(String s, boolean m) { }
            public int getDuration(String s) { return 120000; }
            public int getCurrentPosition(String s) { return 30000; }
            public boolean isPlaying(String s) { return true; }
            public void onPhotoDisplay(String s, String path, String source) { }
            public void onPhotoDispose() { }
            public void onScreenCodeShow(String code, int ms) { calls.add("show " + code + " " + ms); }
            public void onScreenCodeDispose(String code) { calls.add("dispose " + code); }
        };
        // State as after a passing licence: a nonzero feature mask, which the listeners check per
        // connection, and authorization cleared so password tests start unauthenticated.
        state.mainFeatures = 0x7;
        state.airPlayRunning = true;
        state.photoDisplayMode = true;
        state.authorized = false;
        state.authorizedDevice = "";
        state.slideShowChannel = null;
        // A fresh temporary directory per test keeps files one test writes away from the next.
        state.dataPath = Files.createTempDirectory("airplay").toString();
        ReportManager.getInstance(); // made on the main thread, as the services do at start

        // The service as the daemon starts it: onCreate registers its receiver, then the licence
        // check fails and it stops itself before opening any socket.
        server = Robolectric.buildService(mainServer.class).create().get();
        // Fields that startup would normally set; the self-stop in create() leaves them unset, and
        // request handling needs them.
        server.responseBuilder = new HTTPResponse();
        server.cacheDir = app.getCacheDir().getAbsolutePath();
        server.audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        server.stopping = true;
        // Closing the server sockets unblocks the listener threads' accept calls; the executors
        // are shut down only after the threads are joined.
        if (server.airplayServerSocket != null) server.airplayServerSocket.close();
        if (server.mirrorServerSocket != null) server.mirrorServerSocket.close();
        for (Socket s : sockets) s.close();
        // Each join is bounded to 3 s so a stuck thread cannot hang the suite.
        for (Thread t : threads) t.join(3000);
        if (server.airplayExecutor != null) server.airplayExecutor.shutdownNow();
        if (server.mirrorExecutor != null) server.mirrorExecutor.shutdownNow();
    }

    /** A client connection served by a new AirPlayConnection. */
    private Socket connect() throws IOException {
        // p[1] is served by the new connection thread; p[0] is returned for the test to write
        // requests on and read replies from.
        Socket[] p = pair(sockets);
        AirPlayConnection connection = new AirPlayConnection(server, p[1]);
        threads.add(connection);
        connection.start();
        return p[0];
    }

    /** A reverse (event) socket of the session, as POST /reverse leaves it. */
    private Socket reverse() throws IOException {
        Socket[] p = pair(sockets);
        // Registers the server end straight into sessionList under SID, without the POST /reverse
        // handshake, so events for SID are written to p[1] and read from the returned p[0].
        SessionEntry entry = new SessionEntry();
        entry.sessionId = SID;
        entry.socket = p[1];
        server.sessionList.add(entry);
        return p[0];
    }

    private static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // %032x pads to 32 hex digits, keeping leading zeros that a plain BigInteger toString
        // would drop; signum 1 makes the digest read as a positive number.
        return String.format("%032x", new BigInteger(1, d));
    }

    /** POST /play with the RFC 2617 Digest (no qop) of password over the nonce of the last 401. */
    private String play(Socket c, String password, String challenge) throws Exception {
        // With a null password no Authorization header is sent, which is how the first 401
        // challenge is obtained.
        String auth = "";
        if (password != null) {
            // Realm and nonce are taken from the previous 401 response, so each retry answers the
            // nonce that response carried.
            Matcher m = Pattern.compile("realm=\"([^\"]*)\", nonce=\"([^\"]*)\"").matcher(challenge);
            assertTrue(challenge, m.find());
            // Digest without qop: response = MD5(HA1:nonce:HA2), with HA1 =
            // MD5(AirPlay:realm:password) and HA2 = MD5(POST:/play).
            String response = md5(md5("AirPlay:" + m.group(1) + ":" + password) + ":" + m.group(2) + ":" + md5("POST:/play"));
            auth = "Authorization: Digest username=\"AirPlay\", realm=\"" + m.group(1) + "\", nonce=\"" + m.group(2)
                    + "\", uri=\"/play\", response=\"" + response + "\"\r\n";
        }
        // The body is newline-separated text parameters; its Content-Location is the exact URL the
        // tests expect setVideoUrl to receive.
        send(c, "POST /play HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\nUser-Agent: MediaControl/1.0\r\n" + auth, "Content-Location: http://127.0.0.1:9/a.mp4\nStart-Position: 0\n".getBytes(StandardCharsets.US_ASCII));
        return read(c);
    }

    @Test
    public void licenceCheckStopsTheServiceBeforeAnySocketOpens() {
        // The service stopped itself during create(), leaving the listening socket unopened and
        // serverStarted false.
        assertTrue(shadowOf(server).isStoppedBySelf());
        assertNull(server.airplayServerSocket);
        assertFalse(state.serverStarted);
    }

    @Test
    public void acceptLoopHandsConnectionsToAirPlayConnectionAndClosesThemWithoutTheFeature() throws Exception {
        // Port 0 lets the system choose a free port; backlog 100, bound to loopback only.
        server.airplayServerSocket = new ServerSocket(0, 100, InetAddress.getByName(LOOPBACK));
        server.airplayExecutor = Executors.newCachedThreadPool();
        Thread loop = new AirPlayListenerThread(server);
        threads.add(loop);
        loop.start();

        Socket c = new Socket(LOOPBACK, server.airplayServerSocket.getLocalPort());
        sockets.add(c);
        c.setSoTimeout(5000);
        send(c, "GET /server-info HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\n", new byte[0]);
        String info = read(c);
        // The advertised features value in the server-info plist is checked as a literal.
        assertTrue(info, info.startsWith("HTTP/1.1 200 OK") && info.contains("<key>features</key>\n\t<integer>2525</integer>"));

        // With the feature mask zero, the listener closes the new connection without a reply, so
        // the first read sees end of stream (-1).
        state.mainFeatures = 0;
        Socket refused = new Socket(LOOPBACK, server.airplayServerSocket.getLocalPort());
        sockets.add(refused);
        refused.setSoTimeout(5000);
        assertEquals(-1, refused.getInputStream().read());
    }

    @Test
    public void mirrorListenerRefusesWithoutTheFeatureElseStopsTheAudioAndHandsOnToThePlatformsHandler() throws Exception {
        server.videoCodecName = "OMX.example.avc.decoder"; // the platform's AVC decoder, looked up before the licence check
        // No bind address is given, so it listens on all interfaces at state.mirrorPort, which the
        // next line expects to be 7100.
        server.mirrorServerSocket = new ServerSocket(state.mirrorPort, 100); // as startServers opens it
        assertEquals(7100, server.mirrorServerSocket.getLocalPort());
        List<Object> handlers = Collections.synchronizedList(new ArrayList<>());
        // A pool with no queue whose beforeExecute records the class of each Runnable it runs,
        // showing which handler the listener chose.
        server.mirrorExecutor = new ThreadPoolExecutor(0, 8, 1, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
            protected void beforeExecute(Thread t, Runnable r) { handlers.add(r.getClass()); }
        };
        Thread loop = new MirrorListenerThread(server);
        threads.add(loop);
        loop.start();
        // Cleared after the loop starts, because the listener reads the mask per connection; this
        // first connection is therefore refused.
        state.mainFeatures = 0;
        Socket refused = new Socket(LOOPBACK, state.mirrorPort);
        sockets.add(refused);
        refused.setSoTimeout(5000);
        assertEquals(-1, refused.getInputStream().read());

        state.mainFeatures = 0x7;
        // With an audio session in progress, the mirror SETUP is expected to stop it through the
        // control channel: one stop call, and hasAudioSession cleared.
        state.hasAudioSession = true;
        state.hasMirrorService = state.mirrorVideoStop = false; // left by other tests
        Socket c = new Socket(LOOPBACK, state.mirrorPort);
        sockets.add(c);
        c.setSoTimeout(5000);
        setUpMirror(c);
        assertEquals(List.of("stop"), calls);
        assertFalse(state.hasAudioSession);
        // no hisi decoder, and decoderType is not 0 (nothing sets it): the MediaCodec session
        assertEquals(List.of(MirrorRequestHandler.class), handlers);
        c.close();
        // Polls up to 250 × 20 ms = 5 s for the handler to notice the closed socket and clear
        // hasMirrorService.
        for (int i = 0; i < 250 && state.hasMirrorService; i++) Thread.sleep(20);
        assertFalse(state.hasMirrorService);
    }

    /** SETUP of the mirrored video stream, answered 200. */
    private static void setUpMirror(Socket c) throws Exception {
        // The SETUP body is a binary plist with one stream entry under streams; only the 200 reply
        // is checked here.
        NSDictionary stream = new NSDictionary();
        stream.put("type", 110);
        NSDictionary setup = new NSDictionary();
        setup.put("streams", new NSArray(stream));
        send(c, "SETUP rtsp://127.0.0.1/7 RTSP/1.0\r\nCSeq: 1\r\n",
                BinaryPropertyListWriter.writeToArray(setup));
        assertTrue(read(c).startsWith("RTSP/1.0 200 OK"));
    }

    @Test
    public void statusBroadcastOfTheHostPlayerReachesTheReverseSocket() throws Exception {
        Socket events = reverse();
        // Sent as the host player reports status; the service's receiver turns it into a POST
        // /event on the reverse socket registered for SESSIONID.
        Intent status = new Intent("com.hpplaysdk.happyplay.QUERY_AIRPLAY_STATUS");
        status.putExtra("STATUS", "paused");
        status.putExtra("SESSIONID", SID);
        app.sendBroadcast(status);
        // Delivers the queued broadcast on the main looper; without this the receiver never runs
        // and the read below would block.
        shadowOf(Looper.getMainLooper()).idle();

        String event = read(events);
        assertTrue(event, event.startsWith("POST /event HTTP/1.1") && event.contains("X-Apple-Session-ID: " + SID));
        NSDictionary body = (NSDictionary) PropertyListParser.parse(event.substring(event.indexOf("<?xml")).getBytes(StandardCharsets.UTF_8));
        assertEquals("paused", body.get("state").toJavaObject());
        assertEquals("video", body.get("category").toJavaObject());
        // Position and duration are the stub's 30000 and 120000 ms, sent as seconds.
        assertEquals(30.0, ((Number) body.get("position").toJavaObject()).doubleValue(), 0.001);
        assertEquals(120.0, ((Number) body.get("duration").toJavaObject()).doubleValue(), 0.001);
    }

    @Test
    public void photoClosedWithBackIsReportedStoppedToTheClient() throws Exception {
        Socket events = reverse();
        // A second session's reverse socket is opened after SID's, so the stop event must pick its
        // socket by session id rather than take the latest one.
        Socket other = connect(); // another client's reverse socket, opened last
        send(other, "POST /reverse HTTP/1.1\r\nUpgrade: PTTH/1.0\r\nX-Apple-Purpose: event\r\nX-Apple-Session-ID: other\r\n", new byte[0]);
        assertTrue(read(other).startsWith("HTTP/1.1 101"));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An all-black 32×24 JPEG encoded in memory serves as the photo body.
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Socket c = connect();
        send(c, "PUT /photo HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\nX-Apple-AssetKey: k2\r\n", jpeg.toByteArray());
        assertTrue(read(c).startsWith("HTTP/1.1 200 OK"));
        // PUT /photo starts the Photo activity; the test takes its intent and uses it to build
        // that activity.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Photo.class.getName(), open.getComponent().getClassName());

        // Pressing back in the built activity triggers the stopped event; idling the main looper
        // delivers the resulting work.
        Robolectric.buildActivity(Photo.class, open).setup().get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        String event = read(events);
        assertTrue(event, event.contains("X-Apple-Session-ID: " + SID) && event.contains("<string>photo</string>")
                && event.contains("<key>reason</key>\n\t<string>ended</string>") && event.contains("<string>stopped</string>"));
        assertFalse(state.hasPhotoSession);
    }

    @Test
    public void wrongPasswordGets401AndNoPlaybackTheRightOnePlays() throws Exception {
        // A stored password makes /play require Digest authentication.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("happyplay_airplay_password", "secret").commit();
        Socket c = connect();
        String challenge = play(c, null, null);
        assertTrue(challenge, challenge.startsWith("HTTP/1.1 401 Unauthorized") && challenge.contains("WWW-Authenticate: Digest realm=\"AirPlay\""));
        String again = play(c, "wrong", challenge);
        assertTrue(again, again.startsWith("HTTP/1.1 401"));
        // Neither rejected request reaches the player.
        assertTrue(calls.isEmpty());

        assertTrue(play(c, "secret", again).startsWith("HTTP/1.1 200 OK"));
        assertEquals(List.of("setVideoUrl http://127.0.0.1:9/a.mp4", "play"), calls);
    }

    @Test
    public void screenCodeModeShowsTheCodeAndAcceptsItAsPassword() throws Exception {
        // Screen-code mode uses a code shown on screen in place of a stored password.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("happyplay_use_screenpassword", true).commit();
        Socket c = connect();
        String challenge = play(c, null, null);
        assertTrue(challenge, challenge.startsWith("HTTP/1.1 401"));
        // The code is shown asynchronously; this polls up to 100 × 20 ms = 2 s for the show call.
        for (int i = 0; i < 100 && calls.isEmpty(); i++) Thread.sleep(20);
        assertEquals(1, calls.size());
        // Expects a four-digit code shown for 30000 ms.
        Matcher shown = Pattern.compile("show (\\d{4}) 30000").matcher(calls.get(0));
        assertTrue(calls.get(0), shown.matches());

        assertTrue(play(c, shown.group(1), challenge).startsWith("HTTP/1.1 200 OK"));
        // The accepted code is disposed before playback starts.
        assertEquals(List.of(calls.get(0), "dispose " + shown.group(1), "setVideoUrl http://127.0.0.1:9/a.mp4", "play"), calls);
    }

    @Test
    public void youTubeMasterPlaylistIsAskedFromTheClientOverTheReverseChannel() throws Exception {
        Socket events = reverse();
        Socket c = connect();
        // An mlhls master-playlist URL is not handed to the player; the server asks the client for
        // it over the reverse channel instead.
        send(c, "POST /play HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\n",
                "Content-Location: mlhls://localhost/master.m3u8?a=1&b=2\nStart-Position: 0\n".getBytes(StandardCharsets.US_ASCII));
        assertTrue(read(c).startsWith("HTTP/1.1 200 OK"));

        NSDictionary fcup = null;
        // Reads the two events on the reverse socket, a loading state and the URL request, in
        // whichever order they arrive.
        for (int i = 0; i < 2; i++) {
            String event = read(events);
            NSDictionary body = (NSDictionary) PropertyListParser.parse(event.substring(event.indexOf("<?xml")).getBytes(StandardCharsets.UTF_8));
            if (body.containsKey("type")) fcup = body;
            else assertEquals("loading", body.get("state").toJavaObject());
        }
        assertNotNull(fcup);
        assertEquals("unhandledURLRequest", fcup.get("type").toJavaObject());
        NSDictionary request = (NSDictionary) fcup.get("request");
        // The request echoes the URL with its query intact and carries a request id for the
        // client's reply.
        assertEquals("mlhls://localhost/master.m3u8?a=1&b=2", request.get("FCUP_Response_URL").toJavaObject());
        assertTrue(request.containsKey("FCUP_Response_RequestID"));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void hostSlideshowAsksForPicturesOnTheSlideshowSocket() throws Exception {
        // A one-element array lets the anonymous class pass the listener it receives back to the
        // test thread.
        final OnSlideShowEventListener[] listener = new OnSlideShowEventListener[1];
        state.slideShowChannel = new iSlideShow() {
            public String getFeatures(String country) { return null; }
            public void playByFeatures(int duration, String theme, String session, String client, OnSlideShowEventListener cb) { listener[0] = cb; }
            public void noticeCacheInfo(String path, int key, String uuid) { }
            public void stop(String session) { }
        };
        Socket slides = connect();
        // A reverse socket with the slideshow purpose; after the 101 reply, the server writes its
        // asset requests to it.
        send(slides, "POST /reverse HTTP/1.1\r\nUpgrade: PTTH/1.0\r\nX-Apple-Purpose: slideshow\r\nX-Apple-Session-ID: " + SID + "\r\n", new byte[0]);
        assertTrue(read(slides).startsWith("HTTP/1.1 101 Switching Protocols"));
        Socket c = connect();
        // XML plist settings: 3 s slides, theme Classic, state playing.
        send(c, "PUT /slideshows/1 HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\nContent-Type: text/x-apple-plist+xml\r\n",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>settings</key><dict><key>slideDuration</key>"
                + "<integer>3</integer><key>theme</key><string>Classic</string></dict><key>state</key><string>playing</string></dict></plist>").getBytes(StandardCharsets.US_ASCII));
        assertTrue(read(c).startsWith("HTTP/1.1 200 OK"));

        for (int i = 0; i < 100 && listener[0] == null; i++) Thread.sleep(20); // the 200 goes out first
        // Asks for picture 3; the server must turn this into a GET for asset 3 of slideshow 1 on
        // the slideshow socket.
        listener[0].sendRequestSlidePic(SID, 3);
        String request = read(slides);
        assertTrue(request, request.startsWith("GET /slideshows/1/assets/3 HTTP/1.1") && request.contains("X-Apple-Session-ID: " + SID));
    }

    @Test
    public void stopOfAPhotoSessionClosesThePhotoScreen() throws Exception {
        // Here the event socket goes through the real POST /reverse handshake on a served
        // connection rather than through reverse().
        Socket events = connect();
        send(events, "POST /reverse HTTP/1.1\r\nUpgrade: PTTH/1.0\r\nX-Apple-Purpose: event\r\nX-Apple-Session-ID: " + SID + "\r\n", new byte[0]);
        assertTrue(read(events).startsWith("HTTP/1.1 101"));
        Socket c = connect();
        // The body is 6000 zero bytes; only the 200 reply and the later stop are checked.
        send(c, "PUT /photo HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\nX-Apple-AssetKey: k1\r\nX-Apple-AssetAction: displayCached\r\n", new byte[6000]);
        assertTrue(read(c).startsWith("HTTP/1.1 200 OK"));
        send(c, "POST /stop HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\n", new byte[0]);
        assertTrue(read(c).startsWith("HTTP/1.1 200 OK"));

        // The last broadcast sent must be the photo slider's stop.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.hpplaysdk.photo.STOP_SLIDER", sent.get(sent.size() - 1).getAction());
        assertFalse(state.hasPhotoSession);
    }

    @Test
    public void launcherOpensWithAMirrorSessionStaysWhileItLastsAndBackStopsIt() throws Exception {
        state.hasVideoSession = state.hasAudioSession = state.hasPhotoSession = state.videoPlaying = false; // left by other tests
        Socket[] mirror = pair(sockets);
        // The handler runs on a plain thread, bypassing the listener and its feature check.
        Thread handler = new Thread(new HappyplayMirrorHandler(server, mirror[1]));
        threads.add(handler);
        handler.start();
        setUpMirror(mirror[0]);
        // The mirror SETUP is what starts the Launcher.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), open.getComponent().getClassName());

        Launcher launcher = Robolectric.buildActivity(Launcher.class, open).setup().get();
        // Across two rechecks the mirror session is still live, so the launcher must not finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9)); // rechecked every 4 s
        assertFalse(launcher.isFinishing());
        launcher.onBackPressed();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Back broadcasts a forced mirror stop and finishes the activity.
        assertEquals("com.hpplaysdk.happyplay.MIRROR_FORCE_STOP", sent.get(sent.size() - 1).getAction());
        assertTrue(launcher.isFinishing());

        // Closing the client end ends the handler, which clears hasMirrorService.
        mirror[0].close();
        handler.join(5000);
        assertFalse(state.hasMirrorService);
        // A new Launcher opened with no mirror session must finish by its first 4 s recheck.
        Launcher after = Robolectric.buildActivity(Launcher.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(after.isFinishing());
    }

    @Test
    public void statusEventsSentTogetherGoEachToItsOwnSocket() throws Exception {
        Socket[] a = pair(sockets);
        Socket[] b = pair(sockets);
        // two request handlers send at the same time, each to its own client; the first socket is slow to give its stream
        Socket slowA = new Socket() {
            public java.io.OutputStream getOutputStream() throws IOException {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                return a[1].getOutputStream();
            }
        };
        Thread first = new Thread(() -> server.sendLoadingMessage("loading", "video", slowA, "A"));
        first.start();
        Thread.sleep(100);
        server.sendLoadingMessage("loading", "video", b[1], "B");
        first.join(5000);
        assertTrue(read(a[0]).contains("X-Apple-Session-ID: A"));
        assertTrue(read(b[0]).contains("X-Apple-Session-ID: B"));
    }

    @Test
    public void mirrorStreamDecryptsChunksAtAnyOffsetOfTheirBuffers() throws Exception {
        byte[] key = new byte[16], iv = new byte[16], plain = new byte[100];
        // A fixed key, IV and plaintext make the run reproducible; the reference ciphertext comes
        // from the JCE AES/CTR cipher.
        for (int i = 0; i < 16; i++) { key[i] = (byte) i; iv[i] = (byte) (100 + i); }
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 7);
        javax.crypto.Cipher enc = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
        enc.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(iv));
        byte[] sealed = enc.doFinal(plain);
        server.aesKey = key;
        server.aesIv = iv;
        // initAesCipher runs once, and both chunks continue the same keystream, so the second
        // chunk starts at byte 37 of that stream.
        server.initAesCipher();

        // chunks of 37 and 63 bytes, each at offset 3 of its input and 5 of its output
        byte[] out = new byte[plain.length];
        int done = 0;
        for (int length : new int[] {37, 63}) {
            // Padding of 3 before the input and 5 before the output checks that offsets are
            // honoured on both sides; 37 is not a multiple of the 16-byte block, so the second
            // chunk starts mid-block.
            byte[] in = new byte[3 + length], dst = new byte[5 + length];
            System.arraycopy(sealed, done, in, 3, length);
            // aesCtrUpdate must return the number of bytes it wrote.
            assertEquals(length, server.aesCtrUpdate(in, 3, length, dst, 5));
            System.arraycopy(dst, 5, out, done, length);
            done += length;
        }
        assertArrayEquals(plain, out);
    }

    @Test
    public void launcherStartsWhenTheTvStaysOnAnotherSourceForItsSwitchTime() throws Exception {
        AirPlaySession.itvsignal = 2; // the TV stays on a source other than storage
        // The source must stay for signalDelay of 1000 before the launcher starts; both launcher
        // flags start false.
        state.signalDelay = 1000;
        state.launcherShowing = state.launcherActive = false;
        // startLauncherAfterSignal runs on its own thread and must return within 5 s, having
        // started the Launcher.
        Thread mirror = new Thread(server::startLauncherAfterSignal);
        try {
            mirror.start();
            mirror.join(5000);
            assertFalse(mirror.isAlive());
            assertEquals(Launcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // itvsignal is static, so it is reset here for later tests.
            AirPlaySession.itvsignal = 0;
            mirror.join(1000);
        }
    }
}
