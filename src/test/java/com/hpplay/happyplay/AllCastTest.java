/*
 * Checks AllCast's host-facing calls against what they leave behind: values in the default shared
 * preferences, fields of the AirPlaySession instance, and broadcasts recorded by the shadow
 * application. setUp builds a fresh AllCast for each test. The session instance is not reset, so
 * tests set the flags they depend on before asserting. lastBroadcast sees only the newest
 * broadcast, so each check of an action follows the call that sent it.
 */
package com.hpplay.happyplay;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllCastTest {
    private Application app;
    private ShadowApplication shadowApp;
    private SharedPreferences prefs;
    private AllCast cast;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The three-null form has a context. The two-argument AllCast(null, null) used below has a
        // null first argument and takes the error paths.
        cast = new AllCast(app, null, null, null);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowApp.getBroadcastIntents();
        // Null when nothing has been broadcast.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void deviceNameIsStoredAndAChangeIsAnnounced() {
        // With false as the second argument, index 0 and the custom name are stored and nothing is
        // broadcast.
        assertTrue(cast.setDeviceName("Room", false));
        assertEquals(0, prefs.getInt("happyplay_name_preference_index", -1));
        assertEquals("Room", prefs.getString("happyplay_name_custom", null));
        assertNull(lastBroadcast());

        assertTrue(cast.changeDeviceName("Hall"));
        // changeDeviceName stores index 5 instead, sets the session's deviceName and announces the
        // change.
        assertEquals(5, prefs.getInt("happyplay_name_preference_index", -1));
        assertEquals("Hall", AirPlaySession.getInstance().deviceName);
        assertEquals("com.hpplaysdk.devicename.CHANGED", lastBroadcast().getAction());
        assertFalse(cast.setDeviceName(null));
    }

    @Test
    public void mirrorSettingsGoToPreferences() {
        assertTrue(cast.setMirrorResolution("1920*1080"));
        assertEquals(1920, prefs.getInt("mirror_resolution_width", 0));
        assertEquals(1080, prefs.getInt("mirror_resolution_height", 0));
        // Only "W*H" with no spaces is accepted. The refused forms leave the stored 1920x1080
        // untouched.
        assertFalse(cast.setMirrorResolution("1920x1080"));
        assertFalse(cast.setMirrorResolution("1920 * 1080"));
        assertFalse(cast.setMirrorResolution(null));
        assertEquals(1920, prefs.getInt("mirror_resolution_width", 0));

        AirPlaySession.getInstance().mirrorActive = false;
        // Mode 3 is stored as index 2 and mode 4 as index 0. The change is broadcast only while
        // mirroring is active.
        cast.setMirrorDisplayMode(3);
        assertEquals(2, prefs.getInt("mirror_display_mode_index", -1));
        assertNull(lastBroadcast());
        AirPlaySession.getInstance().mirrorActive = true;
        cast.setMirrorDisplayMode(4);
        assertEquals(0, prefs.getInt("mirror_display_mode_index", -1));
        assertEquals("com.hpplaysdk.happyplay.MIRROR_DISPLAYMODE_CHANGED", lastBroadcast().getAction());

    }

    @Test
    public void publishAndRemoveBroadcastAOneBasedIndex() {
        assertEquals(0, cast.publishService(0, "tv", "_x._tcp", "local", (short) 7000, (short) 0, new byte[0]));
        assertEquals("com.hpplaysdk.jmdns.REPUBLSH", lastBroadcast().getAction());
        // The broadcast index is one-based: slot 0 goes out as INDEX 1, and slot 8 below as INDEX
        // 9.
        assertEquals(1, lastBroadcast().getIntExtra("INDEX", 0));
        assertEquals("_x._tcp", AirPlaySession.getInstance().services[0].type);
        assertTrue(AirPlaySession.getInstance().slotFlags[0]);

        cast.removeService(8);
        assertEquals("com.hpplaysdk.jmdns.REOVE", lastBroadcast().getAction());
        assertEquals(9, lastBroadcast().getIntExtra("INDEX", 0));

        int before = shadowApp.getBroadcastIntents().size();
        // Slot 9 is refused with -1 before any broadcast. Without a context the result is -2.
        assertEquals(-1, cast.publishService(9, "tv", "_x._tcp", "local", (short) 7000, (short) 0, null));
        assertEquals(before, shadowApp.getBroadcastIntents().size());
        assertEquals(-2, new AllCast(null, null).publishService(0, "tv", "_x._tcp", "", (short) 1, (short) 0, null));
    }

    @Test
    public void portsAreOnlyReportedWhileRunning() {
        AirPlaySession.getInstance().airPlayRunning = false;
        // The result is -2 while AirPlay is not running and the stored port while it is. An
        // AllCast with a null context returns -1.
        assertEquals(-2, cast.getAirPlayPort());
        AirPlaySession.getInstance().airPlayRunning = true;
        AirPlaySession.getInstance().airPlayPort = 7000;
        assertEquals(7000, cast.getAirPlayPort());
        assertEquals(-1, new AllCast(null, null).getAirPlayPort());
    }

    @Test
    public void mirrorSupportNeedsAHardwareAvcDecoder() {
        // Each case starts from an empty codec list. The first decoder alone is refused, and
        // adding a second AVC decoder makes mirroring supported.
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(codec("OMX.google.h264.decoder"));
        assertFalse(cast.isMirrorSupported());
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(codec("OMX.google.h264.decoder"));
        ShadowMediaCodecList.addCodec(codec("OMX.vendor.avc.decoder"));
        assertTrue(cast.isMirrorSupported());
    }

    /**
     * A decoder (not an encoder) for video/avc at 1920x1080 with the flexible YUV420 colour
     * format.
     */
    private static MediaCodecInfo codec(String name) {
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build();
    }

    @Test
    public void startAirPlayServiceAsksTheDaemonToStartIt() {
        cast.startAirPlayService();
        // The expected action is the package name joined directly to the constant.
        assertEquals(app.getPackageName() + "com.hpplaysdk.jmdns.START", lastBroadcast().getAction());
    }
}
