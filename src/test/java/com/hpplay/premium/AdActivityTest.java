/*
 * Checks how AdActivity stands between a play request and the player.
 * DlnaRenderTest.RecordingPlayer logs each player call as a string, so each test compares that log
 * with the exact calls and arguments it expects. I2WAPI.offerAd makes an ad available for a named
 * placement, and the AirPlaySession keys and values lists give the skip timing. setUp builds an
 * AllCast with ads on and clears the shared session fields, so every test starts with an empty
 * skip table and no listener.
 */
package com.hpplay.premium;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.hpplay.dlna.DlnaRenderTest;
import com.hpplay.dlna.ShadowDlnaJniProxy;
import com.hpplay.dlna.dlnaRender;
import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.AllCast;
import com.hpplay.player.Launcher;
import com.intowow.sdk.I2WAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
    Application app;
    DlnaRenderTest.RecordingPlayer player;
    AirPlaySession state;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        player = new DlnaRenderTest.RecordingPlayer();
        new AllCast(app, player).setmIsOpenAD(true);
        state = AirPlaySession.getInstance();
        state.adFlags = 0x4;
        state.adTypeFlags = 0x2;
        state.playTimeoutEnabled = false;
        state.eventListener = null;
        // keys and values are parallel lists read as one table, so they must be filled in pairs of
        // equal length.
        state.keys.clear();
        state.values.clear();
    }

    /**
     * Every extra reaches the player: the session id, URL, start time 12.5, TYPE and client name
     * appear in the expected setVideoUrl string.
     */
    static Intent adIntent(String url) {
        Intent intent = new Intent();
        intent.putExtra("SESSIONID", "s1");
        intent.putExtra("playurl", url);
        intent.putExtra("starttime", 12.5f);
        intent.putExtra("TYPE", "AIRPLAY");
        intent.putExtra("ClientName", "Phone");
        return intent;
    }

    @Test
    public void withoutAnAdTheVideoPlays() {
        // The service has to be created and started before the shadow's reported action can reach
        // it and start AdActivity.
        Robolectric.buildService(dlnaRender.class, new Intent()).create().startCommand(0, 1);
        String url = "http://127.0.0.1:8200/MediaItems/22.mp4";
        ShadowDlnaJniProxy.reportAction(256, url, "");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
        // The player is stopped under the placeholder session id before the ad screen even starts.
        assertEquals(Collections.singletonList("stop dlna_with_no_session_id"), player.calls);

        AdActivity ad = Robolectric.buildActivity(AdActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();   // no ad, a retry, no ad again
        // A request with no session extras plays from 0.0 with type DLNA and an empty client name.
        assertEquals(Arrays.asList("stop dlna_with_no_session_id",
                "setVideoUrl dlna_with_no_session_id " + url + " 0.0 DLNA ", "play dlna_with_no_session_id"), player.calls);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void backSkipsTheAdOnlyOnceSkippable() {
        // skip times by the time played: up to 15 s after 10 s, later after 5 s
        state.keys.addAll(Arrays.asList("15", "30"));
        state.values.addAll(Arrays.asList("10", "5"));
        I2WAPI.offerAd("PREROLL_AD", "Promo", 20000);
        String url = "http://127.0.0.1:7001/movie.mp4";
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, adIntent(url)).setup().get();
        // After 5 s a BACK down changes nothing: no player call is made and the activity stays
        // open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.calls.isEmpty());
        assertFalse(ad.isFinishing());

        // a press, down and up, starts playback once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // After 17 s in all, a full press plays the original request once, with no second call for
        // the up event.
        assertEquals(Arrays.asList("setVideoUrl s1 " + url + " 12.5 AIRPLAY Phone", "play s1"), player.calls);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void aLanMediaUrlSkipsTheAd() {
        // A loopback URL of this form plays at once during setup, without waiting for any ad.
        String url = "http://127.0.0.1:52000/3/0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d.mp4";
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, adIntent(url)).setup().get();
        assertEquals(Arrays.asList("setVideoUrl s1 " + url + " 12.5 AIRPLAY Phone", "play s1"), player.calls);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void theSplashIsRequestedOnTheFirstResumeAndReArmedWhenTheAppIsLeft() {
        // Robolectric creates the manifest's application class, so the test application can be
        // cast to BaseApplication.
        BaseApplication base = (BaseApplication) app;
        ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // requested; no ad: dropped
        assertFalse(base.pendingOpenAd);
        assertNull(base.splashAd);

        I2WAPI.offerAd("OPEN_SPLASH_FOREGROUND", "Splash", 5000);
        // A pause and resume without leaving the app does not request the splash again, even with
        // an ad offered.
        launcher.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // not the first resume
        assertNull(base.splashAd);

        // Stopping the launcher counts as leaving the app; 2 s later pendingOpenAd is set again,
        // and the next start and resume show the offered splash.
        launcher.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(base.pendingOpenAd);
        launcher.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(base.splashAd);
        assertTrue(base.interstitialReady);   // loaded for the activity on top: kept
    }
}
