/*
 * Tests the dlnaRender service through the shadowed JNI proxy. Each test reports renderer actions
 * with reportAction, as native code would, and then checks what reaches the host's
 * RecordingPlayer, which activities start and which events go back to the proxy. setUp resets the
 * proxy and builds AllCast with the recording player. It then turns off ads, the play timeout and
 * photo display mode in the shared AirPlaySession, and creates and starts the service, so every
 * test begins with a running renderer. Work is posted to the main looper, so most tests call idle
 * or idleFor before asserting.
 */
package com.hpplay.dlna;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.AllCast;
import com.hpplay.happyplay.OnAirPlayEventListener;
import com.hpplay.happyplay.iControl;
import com.hpplay.player.Photo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DlnaRenderTest {
    /**
     * The session id expected in every player call that comes from the renderer.
     */
    static final String SID = "dlna_with_no_session_id";
    /**
     * A template with three %s slots, filled in order by didl: the title, the upnp:class and the
     * res URL.
     */
    static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\">"
            + "<dc:title>%s</dc:title><upnp:class>%s</upnp:class><res protocolInfo=\"http-get:*:*:*\">%s</res></item></DIDL-Lite>";

    /** The host's player: it records what the renderer asks of it. */
    public static class RecordingPlayer implements iControl {
        public final List<String> calls = new ArrayList<>();
        public void setVideoUrl(String s, String url, float start, String type, String client, OnAirPlayEventListener l) {
            calls.add("setVideoUrl " + s + " " + url + " " + start + " " + type + " " + client);
        }
        public void play(String s) { calls.add("play " + s); }
        public void pause(String s) { calls.add("pause " + s); }
        public void stop(String s) { calls.add("stop " + s); }
        /**
         * Only the value is recorded for these calls, so the expected strings leave out the
         * session id.
         */
        public void seekTo(String s, int ms) { calls.add("seekTo " + ms); }
        public void setVolume(String s, int v) { calls.add("setVolume " + v); }
        public void setMute(String s, boolean m) { calls.add("setMute " + m); }
        /**
         * Returns -1 and false, so the renderer sees a player with nothing loaded.
         */
        public int getDuration(String s) { return -1; }
        public int getCurrentPosition(String s) { return -1; }
        public boolean isPlaying(String s) { return false; }
        public void onPhotoDisplay(String s, String path, String source) { calls.add("onPhotoDisplay " + path); }
        public void onPhotoDispose() { }
        public void onScreenCodeShow(String code, int ms) { }
        public void onScreenCodeDispose(String code) { }
    }

    Application app;
    RecordingPlayer player;
    AllCast cast;
    ServiceController<dlnaRender> render;

    static String didl(String title, String itemClass, String url) {
        return String.format(DIDL, title, itemClass, url);
    }

    static void idle() {
        // Runs every task already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        ShadowDlnaJniProxy.reset();
        app = RuntimeEnvironment.getApplication();
        player = new RecordingPlayer();
        cast = new AllCast(app, player);
        cast.setDeviceName("Living Room");
        cast.setPhotoDisplayMode(false);
        AirPlaySession state = AirPlaySession.getInstance();
        // The AirPlaySession singleton outlives each test, so these flags are set again every
        // time.
        state.openAd = false;
        state.playTimeoutEnabled = false;
        render = Robolectric.buildService(dlnaRender.class, new Intent()).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Destroys the service only if it is still running, since some tests destroy it
        // themselves.
        if (ShadowDlnaJniProxy.isRunning()) {
            render.destroy();
        }
    }

    @Test
    public void startsUnderTheDeviceNameAndRestartsOnANewName() {
        assertEquals("Living Room", ShadowDlnaJniProxy.getFriendName());
        assertTrue(cast.isDMRRuning());
        String udn = ShadowDlnaJniProxy.getUdn();

        // a name that is not the user's own choice (index 0) carries the device id
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Index 0 plus device_init_id 321 makes the next name "Living Room(321)"; the broadcast
        // makes the renderer restart under it.
        prefs.edit().putInt("happyplay_name_preference_index", 0).putInt("device_init_id", 321).commit();
        app.sendBroadcast(new Intent("com.hpplaysdk.devicename.CHANGED"));
        idle();
        assertEquals("Living Room(321)", ShadowDlnaJniProxy.getFriendName());
        // The restart keeps the same udn, so controllers still see the same device.
        assertEquals(udn, ShadowDlnaJniProxy.getUdn());

        render.destroy();
        assertFalse(cast.isDMRRuning());
        assertFalse(ShadowDlnaJniProxy.isRunning());
        // After destroy, reportAction returns false because no renderer is listening.
        assertFalse(ShadowDlnaJniProxy.reportAction(258, "1", null));
    }

    @Test
    public void videoItemThenPlayReachesThePlayer() {
        String url = "http://127.0.0.1:8200/MediaItems/22.mp4";
        // 256 loads a URI with its DIDL metadata and 258 asks for play; the renderer first stops
        // the player, then hands it the URL with type DLNA for a videoItem.
        ShadowDlnaJniProxy.reportAction(256, url, didl("Clip", "object.item.videoItem.movie", url));
        ShadowDlnaJniProxy.reportAction(258, "1", null);
        idle();
        assertEquals(Arrays.asList("stop " + SID, "setVideoUrl " + SID + " " + url + " 0.0 DLNA "), player.calls);
        // The play request is answered at once with a TRANSITIONING state event, before play
        // reaches the player.
        assertTrue(ShadowDlnaJniProxy.getEvents().contains("258 TRANSITIONING"));

        // play reaches the player only after a delay; one second of looper time is enough for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("play " + SID, player.calls.get(2));
        // the position poll reports the idle player as stopped at 0
        assertTrue(ShadowDlnaJniProxy.getEvents().contains("257 00:00:00"));
    }

    @Test
    public void aSecondLoadKeepsOnePositionPoll() {
        String url = "http://127.0.0.1:8200/MediaItems/22.mp4";
        ShadowDlnaJniProxy.reportAction(256, url, didl("Clip", "object.item.videoItem", url));
        ShadowDlnaJniProxy.reportAction(256, url, didl("Clip", "object.item.videoItem", url));
        // Two polls would double the count to eight, so four shows the second load replaced the
        // first poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // one report a second: at 0, 1, 2 and 3 s
        assertEquals(4, Collections.frequency(ShadowDlnaJniProxy.getEvents(), "257 00:00:00"));
    }

    @Test
    public void itemClassChoosesMusicPhotoScreenOrHostPhoto() {
        String song = "http://127.0.0.1:8200/MediaItems/7.mp3";
        ShadowDlnaJniProxy.reportAction(256, song, didl("Song", "object.item.audioItem.musicTrack", song));
        idle();
        // Index 1 because a stop comes first; an audioItem class is passed on as type AUDIO.
        assertEquals("setVideoUrl " + SID + " " + song + " 0.0 AUDIO ", player.calls.get(1));

        // With photo display mode on, an imageItem starts the SDK's Photo activity with the image
        // URL and source DLNA, instead of calling the player.
        cast.setPhotoDisplayMode(true);
        String photo = "http://127.0.0.1:8200/MediaItems/9.jpg";
        ShadowDlnaJniProxy.reportAction(256, photo, didl("Pic", "object.item.imageItem.photo", photo));
        idle();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(Photo.class.getName(), shown.getComponent().getClassName());
        assertEquals("com.hpplaysdk.photo.C_IMAGE", shown.getAction());
        assertEquals(photo, shown.getStringExtra("IMAGE"));
        assertEquals("DLNA", shown.getStringExtra("TYPE"));

        // without a class the URL decides; the host shows photos itself when it did not choose the screen
        cast.setPhotoDisplayMode(false);
        ShadowDlnaJniProxy.reportAction(256, photo, "");
        idle();
        assertEquals("onPhotoDisplay " + photo, player.calls.get(player.calls.size() - 1));
    }

    @Test
    public void transportControlsReachThePlayer() {
        // Seek targets are REL_TIME strings: 00:01:30 is 90 s, or 90000 ms, and 1:02:03.500 is
        // 3600+120+3 s plus 500 ms, or 3723500 ms, so one-digit hours and fractions are read too.
        ShadowDlnaJniProxy.reportAction(260, "00:01:30", "REL_TIME");
        ShadowDlnaJniProxy.reportAction(260, "1:02:03.500", "REL_TIME");
        ShadowDlnaJniProxy.reportAction(261, "35", null);
        // Mute value 1 becomes setMute true, and volume 35 is passed through unchanged.
        ShadowDlnaJniProxy.reportAction(262, "1", null);
        ShadowDlnaJniProxy.reportAction(259, "1", null);
        ShadowDlnaJniProxy.reportAction(257, "1", null);
        assertEquals(Arrays.asList("seekTo 90000", "seekTo 3723500", "setVolume 35", "setMute true",
                "pause " + SID, "stop " + SID), player.calls);
        // Only pause and stop send state events; seek, volume and mute send none.
        assertEquals(Arrays.asList("258 PAUSED_PLAYBACK", "258 STOPPED"), ShadowDlnaJniProxy.getEvents());
    }

    static String escape(String xml) {
        // Replaces & first, so the ampersands of the other entities are not escaped again.
        return xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Test
    public void escapedMetadataIsRead() {
        // The URL already holds &amp;, as it would inside XML.
        String url = "http://127.0.0.1:8200/get?id=5&amp;type=v";
        String escaped = escape(didl("Tom &amp; Jerry", "object.item.videoItem", url));
        // Escaping a second time checks that the factory still finds a video item in metadata
        // escaped twice.
        DlnaMediaModel model = DlnaMediaModelFactory.createFromMetaData(escape(escaped));
        assertTrue(DlnaUtils.isVideoItem(model));

        // through the renderer: the URL argument is unescaped once
        ShadowDlnaJniProxy.reportAction(256, url, escaped);
        idle();
        assertEquals("setVideoUrl " + SID + " http://127.0.0.1:8200/get?id=5&type=v 0.0 DLNA ", player.calls.get(1));
    }

    @Test
    public void destroyEndsTheQrTimerAndThePoll() {
        // With the play timeout on, a load schedules a timer message as well as the position poll.
        AirPlaySession.getInstance().playTimeoutEnabled = true;
        String url = "http://127.0.0.1:8200/MediaItems/22.mp4";
        ShadowDlnaJniProxy.reportAction(256, url, didl("Clip", "object.item.videoItem", url));
        idle();
        render.destroy();
        // ZERO means no task is left on the main looper, so destroy removed both the timer and the
        // poll.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aVideoEndsTheOtherSessionsAndThePlayersStopEndsTheQrTimer() {
        AirPlaySession.getInstance().playTimeoutEnabled = true;
        String url = "http://127.0.0.1:8200/MediaItems/22.mp4";
        ShadowDlnaJniProxy.reportAction(256, url, didl("Clip", "object.item.videoItem", url));
        idle();
        List<String> sent = new ArrayList<>();
        // Collects the actions of every broadcast sent so far, in any order.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            sent.add(i.getAction());
        }
        // Loading a video broadcasts stop requests to the music and AirPlay sessions.
        assertTrue(sent.containsAll(Arrays.asList("stopmusic", "com.hpplay.happyplay.aw.disconectairplay")));
        // The load leaves message 111 queued on statushandle; the player's stopped status removes
        // it below.
        assertTrue(render.get().statushandle.hasMessages(111));

        // The host reports its player as stopped through this broadcast with STATUS stopped.
        app.sendBroadcast(new Intent("com.hpplaysdk.happyplay.QUERY_DLNA_STATUS").putExtra("STATUS", "stopped"));
        idle();
        assertFalse(render.get().statushandle.hasMessages(111));
    }
}
