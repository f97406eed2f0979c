/*
 * Drives AirPlayConnection threads over loopback socket pairs made by AirPlayWire.pair, sending
 * AirPlay HTTP requests with send and reading replies with read. Tests check the calls that reach
 * a recording iControl, the activities and broadcasts that follow, and the files written. setUp
 * fills the shared AirPlaySession and a mainServer that Robolectric builds but never creates,
 * assigning by hand the fields a connection reads. tearDown closes the sockets, waits for the
 * connection threads and restores the state fields that tests change. Each test must connect
 * before sending, and read blocks until the connection answers.
 */
package com.hpplay.happyplay;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.hpplay.lelink.ReportManager;
import com.hpplay.player.Photo;
import com.hpplay.premium.AdActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import static com.hpplay.happyplay.AirPlayWire.pair;
import static com.hpplay.happyplay.AirPlayWire.read;
import static com.hpplay.happyplay.AirPlayWire.send;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * AirPlayConnection on loopback sockets, behind the licence check: the state is set as a good
 * licence leaves it (feature bits 1 accept, 2 video, 4 photo; AirPlay on) and the test plays the
 * client.
 */
@RunWith(RobolectricTestRunner.class)
public class AirPlayConnectionTest {
    /**
     * A fixed session id, sent in X-Apple-Session-ID and expected back in every player call.
     */
    private static final String SID = "5e2a1c44-7d1b-4b8e-9c3f-0a1b2c3d4e5f";
    private static final String LOOPBACK = "127.0.0.1";

    private Application app;
    private AirPlaySession state;
    private mainServer server;
    /**
     * Synchronized because connection threads add to it while the test thread reads it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Client ends of every pair, closed in tearDown before the connection threads are joined.
     */
    private final List<Socket> sockets = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    private FileRequestHandler httpServer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        state = AirPlaySession.getInstance();
        // The recording player reports a 120 s clip at 30 s that is always playing; /scrub and
        // /playback-info answer from these values.
        state.controlChannel = new iControl() {
            public void setVideoUrl(String s, String url, float start, String type, String client, OnAirPlayEventListener l) {
                calls.add("setVideoUrl " + s + " " + url + " " + start);
            }
            public void play(String s) { calls.add("play " + s); }
            public void pause(String s) { calls.add("pause " + s); }
            public void stop(String s) { calls.add("stop " + s); }
            public void seekTo(String s, int ms) { calls.add("seekTo " + s + " " + ms); }
            public void setVolume(String s, int v) { calls.add("setVolume " + s + " " + v); }
            public void setMute(String s, boolean m) { }
            public int getDuration(String s) { return 120000; }
            public int getCurrentPosition(String s) { return 30000; }
            public boolean isPlaying(String s) { return true; }
            public void onPhotoDisplay(String s, String path, String source) { calls.add("photo " + path); }
            public void onPhotoDispose() { }
            public void onScreenCodeShow(String code, int ms) { }
            public void onScreenCodeDispose(String code) { }
        };
        // 0x7 sets bits 1, 2 and 4, so connections are accepted and both video and photo are
        // allowed.
        state.mainFeatures = 0x7;
        state.airPlayRunning = true;
        state.openAd = false;
        state.photoDisplayMode = true;
        state.photoViewerActive = false;
        state.statusAcked = false;
        // A new temporary directory for each test, so one test's cached photos are never seen by
        // another.
        state.dataPath = Files.createTempDirectory("airplay").toString();

        // get() without create(), so onCreate does not run; the fields a connection needs are
        // assigned below.
        server = Robolectric.buildService(mainServer.class).get();
        server.appContext = app;
        server.playbackService = state;
        server.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        server.audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        server.responseBuilder = new HTTPResponse();
        server.cacheDir = app.getCacheDir().getAbsolutePath();
        server.jdnsService = JDNS.getInstance(app);
        state.deviceName = "Den TV";
        ReportManager.getInstance(); // made on the main thread, as the services do at start
    }

    @After
    public void tearDown() throws Exception {
        if (server.handler != null) {
            // The server's handler runs on its own looper, and quitting that looper ends its
            // thread.
            server.handler.removeCallbacksAndMessages(null);
            server.handler.getLooper().quit();
        }
        for (Socket s : sockets) s.close();
        // A bounded join: a connection still blocked after 3 s is left behind instead of hanging
        // the run.
        for (Thread t : threads) t.join(3000);
        if (httpServer != null) httpServer.stop();
        // the state object outlives the test: give the next one its default back
        state.httpPort = 7100;
        state.playerState = 0;
        state.isBuffering = false;
    }

    /** A client connection whose other end is handled by a new AirPlayConnection. */
    private Socket connect() throws IOException {
        // p[0] is the client end returned to the test; p[1] is served by the new connection.
        Socket[] p = pair(sockets);
        AirPlayConnection connection = new AirPlayConnection(server, p[1]);
        threads.add(connection);
        connection.start();
        return p[0];
    }

    private String play(Socket c, String url, String start) throws IOException {
        // A text/parameters body: newline-separated name: value lines carrying the URL and the
        // start position.
        send(c, "POST /play HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\nUser-Agent: MediaControl/1.0\r\n"
                + "Content-Type: text/parameters\r\n",
                ("Content-Location: " + url + "\nStart-Position: " + start + "\n").getBytes(StandardCharsets.US_ASCII));
        return read(c);
    }

    @Test
    public void playHandsTheUrlAndStartPositionToTheHostPlayer() throws Exception {
        Socket c = connect();
        assertTrue(play(c, "http://127.0.0.1:9/movie.mp4", "0.25").startsWith("HTTP/1.1 200 OK"));
        // The start string 0.25 arrives as the float 0.25, and play follows setVideoUrl.
        assertEquals(List.of("setVideoUrl " + SID + " http://127.0.0.1:9/movie.mp4 0.25", "play " + SID), calls);

        // a plist /play names its item: /playback-info answers with that uuid
        NSDictionary body = new NSDictionary();
        body.put("Content-Location", "http://127.0.0.1:9/next.mp4");
        body.put("Start-Position", 0.0);
        body.put("uuid", "AAAA1111-2222-3333-4444-555566667777");
        send(c, "POST /play HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\nContent-Type: application/x-apple-binary-plist\r\n",
                BinaryPropertyListWriter.writeToArray(body));
        assertTrue(read(c).startsWith("HTTP/1.1 200 OK"));
        send(c, "GET /playback-info HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\n", new byte[0]);
        String info = read(c);
        // The reply is an XML plist, so the match includes its newline and tab layout.
        assertTrue(info, info.contains("<key>uuid</key>\n\t<string>AAAA1111-2222-3333-4444-555566667777</string>"));
    }

    @Test
    public void withTheAdFlagsPlayGoesThroughTheAdScreenToTheHostPlayer() throws Exception {
        state.openAd = true; // the ad gate of /play: video pre-roll bits, any client
        state.adFlags = 0x4;
        state.adTypeFlags = 0x2;
        server.clientName = "Phone"; // as /server-info leaves it
        assertTrue(play(connect(), "http://127.0.0.1:9/movie.mp4", "0.25").startsWith("HTTP/1.1 200 OK"));
        // With the ad gate on, the connection starts AdActivity instead of calling the player; the
        // TYPE and ClientName extras say where the play came from.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("AIRPLAY Phone", started.getStringExtra("TYPE") + " " + started.getStringExtra("ClientName"));
        assertTrue(calls.isEmpty());

        // Setting the activity up lets it finish the play: after idling, the player gets the same
        // two calls as without ads, and the ad screen finishes.
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the ad stand-in: no ad, a retry, no ad again
        assertEquals(List.of("setVideoUrl " + SID + " http://127.0.0.1:9/movie.mp4 0.25", "play " + SID), calls);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void rateZeroPausesAndScrubReportsThePlayersPosition() throws Exception {
        Socket c = connect();
        for (int i = 0; i < 2; i++) { // before any media (the second time the session is known): answered, nothing paused
            send(c, "POST /rate?value=0.000000 HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\n", new byte[0]);
            assertTrue(read(c).startsWith("HTTP/1.1 200 OK"));
        }
        // Neither rate request paused anything, since no media was loaded yet.
        assertTrue(calls.isEmpty());
        play(c, "http://127.0.0.1:9/movie.mp4", "0");
        send(c, "POST /rate?value=0.000000 HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\n", new byte[0]);
        assertTrue(read(c).startsWith("HTTP/1.1 200 OK"));
        assertEquals("pause " + SID, calls.get(calls.size() - 1));

        send(c, "GET /scrub HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\n", new byte[0]);
        String scrub = read(c);
        // Seconds come from the player's milliseconds: 120000 ms and 30000 ms give a duration of
        // 120.0 and a position of 30.0.
        assertTrue(scrub, scrub.contains("duration: 120.0\nposition: 30.0\n"));
    }

    @Test
    public void numbersOfPlaybackInfoAndVolumeAreReadInTheirPlistAndQueryForms() throws Exception {
        Socket c = connect();
        play(c, "http://127.0.0.1:9/movie.mp4", "0");
        state.playerState = 3; // playing, still buffering: the item is not yet playable
        state.isBuffering = true;
        send(c, "GET /playback-info HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\n", new byte[0]);
        String info = read(c);
        // The plist starts at its XML declaration, after the HTTP headers.
        NSDictionary body = (NSDictionary) PropertyListParser.parse(info.substring(info.indexOf("<?xml")).getBytes(StandardCharsets.UTF_8));
        NSNumber ready = (NSNumber) body.get("readyToPlay");
        // While the player is buffering, readyToPlay is sent as the integer 0, not as a boolean
        // false.
        assertTrue(ready.isInteger());
        assertEquals(0, ready.intValue());

        send(c, "POST /volume?volume=7.000000 HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\n", new byte[0]);
        assertTrue(read(c).startsWith("HTTP/1.1 200 OK"));
        // The query value 7.000000 becomes the int 7.
        assertEquals("setVolume " + SID + " 7", calls.get(calls.size() - 1));
    }

    @Test
    public void playlistInsertOfAnItemWithAHostAndNoPathKeepsItsStartAndUuid() throws Exception {
        NSDictionary item = new NSDictionary();
        item.put("host", "127.0.0.1:7001");
        item.put("Start-Position", 0.5);
        item.put("uuid", "item-2");
        NSDictionary params = new NSDictionary();
        params.put("item", item);
        NSDictionary action = new NSDictionary();
        action.put("type", "playlistInsert");
        action.put("params", params);
        plist insert = new plist("action", BinaryPropertyListWriter.writeToArray(action));
        assertEquals("http://127.0.0.1:7001 0.5 item-2", insert.cl + " " + insert.sp + " " + insert.uuid);
    }

    @Test
    public void serverInfoIsAnsweredAndTheClientNameKept() throws Exception {
        Socket c = connect();
        send(c, "GET /server-info HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\nX-Apple-Client-Name: Den\r\n", new byte[0]);
        String info = read(c);
        assertTrue(info, info.startsWith("HTTP/1.1 200 OK") && info.contains("<plist"));
        for (int i = 0; i < 100 && !"Den".equals(server.clientName); i++) Thread.sleep(10); // kept after the reply
        assertEquals("Den", server.clientName);
    }

    @Test
    public void reverseChannelCarriesThePlayersStatusAndItsAck() throws Exception {
        Socket reverse = connect();
        // Upgrading to PTTH turns this connection into the reverse channel: the server sends
        // requests on it and the test answers them.
        send(reverse, "POST /reverse HTTP/1.1\r\nUpgrade: PTTH/1.0\r\nConnection: Upgrade\r\nX-Apple-Purpose: event\r\n"
                + "X-Apple-Session-ID: " + SID + "\r\n", new byte[0]);
        assertTrue(read(reverse).startsWith("HTTP/1.1 101 Switching Protocols"));

        // Runs on its own thread so the test thread can read the event and answer it.
        Thread player = new Thread(() -> server.airPlayListener.OnPostEvent(SID, PlaybackState.PAUSED, null));
        player.start();
        String event = read(reverse);
        assertTrue(event, event.startsWith("POST /event HTTP/1.1") && event.contains("<string>paused</string>"));
        send(reverse, "HTTP/1.1 200 OK\r\n", new byte[0]);
        player.join(3000);
        // statusAcked is set once the 200 reply to the event has been read.
        assertTrue(state.statusAcked);
    }

    @Test
    public void playlistWrittenForTheClipIsServedByTheLocalHttpServer() throws Exception {
        // Port 0 lets the file server take any free port; the port it got is read back from
        // state.httpPort below.
        httpServer = new FileRequestHandler(app, 0);
        httpServer.start();
        String playlist = "#EXTM3U\n#EXTINF:10,\nclip0.ts\n";
        // A local origin that serves the same playlist for any path.
        com.sun.net.httpserver.HttpServer origin = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        origin.createContext("/", ex -> {
            byte[] b = playlist.getBytes(StandardCharsets.US_ASCII);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        origin.start();
        try {
            Socket c = connect();
            // The apptrailers path makes the connection fetch the playlist and hand the player a
            // local copy instead of the origin URL.
            play(c, "http://127.0.0.1:" + origin.getAddress().getPort() + "/apptrailers.itunes.apple.com/clip.m3u8", "0");
        } finally {
            // The origin stops right after play, so the playlist served later must come from the
            // local copy.
            origin.stop(0);
        }
        String local = "http://127.0.0.1:" + state.httpPort + "/appstore.m3u8";
        assertEquals("setVideoUrl " + SID + " " + local + " 0.0", calls.get(0));

        String served = httpGet("/appstore.m3u8");
        assertTrue(served, served.startsWith("HTTP/1.1 200 OK") && served.contains("application/vnd.apple.mpegurl"));
        // The body after the blank line is the playlist, byte for byte.
        assertTrue(served.endsWith("\r\n\r\n" + playlist));
        // nothing outside the cache directory is served
        assertTrue(httpGet("/../shared_prefs/x.m3u8").endsWith("FileNotFoundException!!!"));
    }

    private String httpGet(String path) throws IOException {
        try (Socket s = new Socket(LOOPBACK, state.httpPort)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until end of stream, so the server must close the connection after its one
            // response.
            for (int n; (n = s.getInputStream().read(buf)) > 0; ) all.write(buf, 0, n);
            // ISO-8859-1 maps each byte to one char, so the text keeps the body's bytes unchanged.
            return all.toString("ISO-8859-1");
        }
    }

    @Test
    public void photoIsCachedAndTheStartedPhotoScreenGetsIt() throws Exception {
        byte[] jpeg = new byte[6000];
        // Seeded random bytes give the same 6000 bytes on every run; they are not a real JPEG, and
        // the cache stores them anyway.
        new Random(1).nextBytes(jpeg);
        Socket c = connect();
        send(c, "PUT /photo HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\nX-Apple-AssetKey: key1\r\n"
                + "X-Apple-AssetAction: displayCached\r\n", jpeg);
        assertTrue(read(c).startsWith("HTTP/1.1 200 OK"));

        // Cached under cache/ and named by the X-Apple-AssetKey, here key1.jpg.
        String path = state.dataPath + "/cache/key1.jpg";
        assertArrayEquals(jpeg, Files.readAllBytes(new File(path).toPath()));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Photo.class.getName(), started.getComponent().getClassName());
        assertEquals("com.hpplaysdk.photo.C_IMAGE", started.getAction());
        assertEquals(path, started.getStringExtra("IMAGE"));
        assertEquals(SID, started.getStringExtra("SESSIONID"));
    }

    private static byte[] jpeg(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black image of the given size; only its width is checked on screen.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Waits (bounded) until the Photo screen shows a bitmap of the given width. */
    private static void assertShows(Photo photo, int width) throws InterruptedException {
        // Takes the content view's first child and then that child's first child, so the test
        // depends on this layout of the Photo screen.
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) photo.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        int shown = -1;
        // Up to 150 tries 20 ms apart, about 3 s in all, idling the main looper each time so that
        // posted work runs.
        for (int i = 0; i < 150 && shown != width; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (image.getDrawable() != null) shown = ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
        }
        assertEquals(width, shown);
    }

    @Test
    public void twoPhotosPutInTurnShowInTurnOnThePhotoScreen() throws Exception {
        Socket c = connect();
        send(c, "PUT /photo HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\nX-Apple-AssetKey: a\r\n", jpeg(320, 240));
        assertTrue(read(c).startsWith("HTTP/1.1 200 OK"));
        // The started intent is taken and the activity built from it by hand, since Robolectric
        // does not launch activities.
        Photo photo = Robolectric.buildActivity(Photo.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertShows(photo, 320);
        send(c, "PUT /photo HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\nX-Apple-AssetKey: b\r\n", jpeg(64, 48));
        assertTrue(read(c).startsWith("HTTP/1.1 200 OK"));
        assertShows(photo, 64); // told by broadcast, not started again
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void photoWithoutThePhotoFeatureIsRefused() throws Exception {
        // 0x3 keeps accept and video but drops bit 4, photo.
        state.mainFeatures = 0x3;
        Socket c = connect();
        send(c, "PUT /photo HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\nX-Apple-AssetKey: key2\r\n", new byte[3000]);
        assertTrue(read(c).startsWith("HTTP/1.1 400"));
        assertFalse(new File(state.dataPath + "/cache/key2.jpg").exists());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The refusal shows up as the last broadcast sent.
        assertEquals("com.hpplaysdk.SHOW_GDINFO", sent.get(sent.size() - 1).getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void slideshowPullsAssetsOverTheReverseChannelAndShowsThemInTurn() throws Exception {
        Socket reverse = connect();
        // The slideshow purpose makes this reverse channel the one on which assets are asked for.
        send(reverse, "POST /reverse HTTP/1.1\r\nUpgrade: PTTH/1.0\r\nX-Apple-Purpose: slideshow\r\n"
                + "X-Apple-Session-ID: " + SID + "\r\n", new byte[0]);
        assertTrue(read(reverse).startsWith("HTTP/1.1 101"));

        NSDictionary settings = new NSDictionary();
        // slideDuration 1 lets one second of looper time move on to the next asset.
        settings.put("slideDuration", 1);
        settings.put("theme", "Classic");
        NSDictionary start = new NSDictionary();
        start.put("state", "playing");
        start.put("settings", settings);
        Socket c = connect();
        send(c, "PUT /slideshows/1 HTTP/1.1\r\nX-Apple-Session-ID: " + SID + "\r\n"
                + "Content-Type: text/x-apple-plist+xml\r\n", start.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
        assertTrue(read(c).startsWith("HTTP/1.1 200 OK"));

        Photo photo = null;
        // Two assets of different widths, so each bitmap shown can be told apart.
        for (int width : new int[] {320, 200}) {
            String request = read(reverse);
            assertTrue(request, request.startsWith("GET /slideshows/1/assets/"));
            byte[] jpeg = jpeg(width, 100);
            NSDictionary info = new NSDictionary();
            // id and key are 1 for both assets; the cached file is named from the data instead.
            info.put("id", 1);
            info.put("key", 1);
            NSDictionary asset = new NSDictionary();
            asset.put("data", new NSData(jpeg));
            asset.put("info", info);
            byte[] body = BinaryPropertyListWriter.writeToArray(asset);
            send(reverse, "HTTP/1.1 200 OK\r\nContent-Type: application/x-apple-binary-plist\r\n", body);

            // The cache file name is the name-based UUID of the JPEG bytes, so equal images map to
            // one file.
            File cached = new File(state.dataPath + "/cache/" + UUID.nameUUIDFromBytes(jpeg) + ".jpg");
            // Waits up to 5 s for the file to reach full length, since another thread writes it.
            for (int i = 0; i < 100 && cached.length() < jpeg.length; i++) Thread.sleep(50);
            assertArrayEquals(jpeg, Files.readAllBytes(cached.toPath()));
            if (photo == null) { // started after the file is written
                Intent open = null;
                for (int i = 0; i < 100 && (open = shadowOf(app).getNextStartedActivity()) == null; i++) Thread.sleep(20);
                photo = Robolectric.buildActivity(Photo.class, open).setup().get();
            }
            assertShows(photo, width);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the slide's duration: the next asset is asked
        }
    }
}
