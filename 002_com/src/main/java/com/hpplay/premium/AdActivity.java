/*
 * Plays a pre-roll native ad before handing a cast session's video to the playback control
 * channel. Session data arrives as intent extras in onCreate. onResume then either hands off at
 * once for URLs matching a fixed pattern or starts the ad load, and the SDK callbacks build the
 * media view, update a skip window from progress and report the play. Video end, a skippable BACK
 * press or a load error after the retry sends message 100 to AdActivityHandler, which starts
 * playback and finishes the activity; leaving the foreground also finishes it.
 */
package com.hpplay.premium;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.AppConfig;
import com.hpplay.happyplay.PlaybackState;
import com.hpplay.happyplay.iControl;
import com.hpplay.lelink.FloatWindows;
import com.hpplay.lelink.ReportManager;
import com.intowow.sdk.Ad;
import com.intowow.sdk.AdError;
import com.intowow.sdk.AdListener;
import com.intowow.sdk.NativeAd;
import com.intowow.sdk.NativeAd.MediaView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class AdActivity extends BaseActivity implements AdListener {
	private NativeAd nativeAd = null;
	private MediaView mediaView = null;
	private ScreenAdapter marginManager = null;
	private RelativeLayout container = null;
	/**
	 * Playback parameters copied from intent extras in onCreate and read back by AdActivityHandler
	 * when the ad is over.
	 */
	String sessionId = "";
	String playUrl = "";
	float startTime = 0.0f;
	String type = "";
	String clientName = "";
	iControl control;
	AirPlaySession config;

	/**
	 * Last progress values in milliseconds, written by onVideoProgress and sent with the ad
	 * report.
	 */
	private int position = 0;
	private int duration = 0;
	/**
	 * Set in onResume so that the first load error retries once; onError clears it on that retry.
	 */
	private boolean loadRequested = false;
	/**
	 * Set after each load request so that the first progress callback shows the skip window once.
	 */
	private boolean pendingInit = false;

	/**
	 * Whether BACK may end the ad, recomputed on every progress callback.
	 */
	private boolean skippable = false;
	private Handler handler = new AdActivityHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		this.marginManager = ScreenAdapter.getInstance(this);
		this.container = new RelativeLayout(this);
		this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.setContentView(this.container);
		config = AirPlaySession.getInstance();
		control = config.controlChannel;
		// Extras absent from the intent give null strings; only startTime has a default.
		sessionId = getIntent().getStringExtra("SESSIONID");
		playUrl = getIntent().getStringExtra("playurl");
		startTime = getIntent().getFloatExtra("starttime", 0f);
		type = getIntent().getStringExtra("TYPE");
		clientName = getIntent().getStringExtra("ClientName");

		Log.e("AdActivity", "oncreat");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!AppConfig.channel.equals("letv"))
			MobclickAgent.onResume(this);

		Log.e("AdActivity", "onResume");

		// Matches an http URL with a dotted IPv4 host, a numeric port, a numeric path segment and
		// an 8-4-4-4-12 hyphenated name of digits and lowercase letters with an extension; such
		// URLs skip the ad entirely.
		String regex = "http://" + "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}" + ":" + "([0-9]|[1-9]\\d{1,3}|[1-5]\\d{4}|6[0-5]{2}[0-3][0-5])" + "/\\d+/" + "[0-9a-z]{8}-[0-9a-z]{4}-[0-9a-z]{4}-[0-9a-z]{4}-[0-9a-z]{12}" + "\\.[0-9a-z]+";
		Pattern furl = Pattern.compile(regex);
		if (furl.matcher(playUrl).matches()) {
			System.out.println("----turl------------------------------- OK.");
			control.setVideoUrl(sessionId, playUrl, startTime, type, clientName, config.eventListener);
			control.play(sessionId);
			// Finishing here returns before any ad is requested, so no skip window or report is
			// made.
			this.finish();
			return;
		} else {
			System.out.println("====turl=============================== NG.");
		}

		// Only a type other than LELINK and DLNA, with suppressLoadingEvents off, gets the
		// synthetic LOADING then PLAYING events below; the other branches are empty.
		if (this.type.equals("LELINK")) {
		} else if (config.suppressLoadingEvents && !type.equals("DLNA")) {
		} else if (type.equals("DLNA")) {
		}

		else {
			if (config.eventListener != null) {
				config.eventListener.OnPostEvent(sessionId, PlaybackState.LOADING, null);
				try {
					// The sleep runs on the thread calling onResume and delays the ad request by
					// 500 ms.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				config.eventListener.OnPostEvent(sessionId, PlaybackState.PLAYING, null);
			}
		}
		// Reset on every resume, so each resume allows one retry.
		this.loadRequested = true;
		this.loadNativeAd();
		this.pendingInit = true;
	}

	@Override
	protected void onPause() {
		Log.e("AdActivity", "onPause");

		super.onPause();
		if (!AppConfig.channel.equals("letv"))
			MobclickAgent.onPause(this);
		this.stopMediaView();

		FloatWindows.hideSkipWindow(this);
		// Finishing on pause means the ad never comes back after the user leaves, and this path
		// does not hand playback over.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.e("AdActivity", "onDestroy");

		this.stopMediaView();

	}

	/**
	 * Each call creates a new NativeAd, and the
	 * identity checks in the callbacks drop events from any replaced instance. The background is
	 * white at alpha 60 of 255.
	 */
	private void loadNativeAd() {
		Log.e("AdActivity", "LoadAd clicked");
		if (this.nativeAd != null) {
			this.nativeAd = null;
		}
		this.container.setBackgroundColor(Color.WHITE);
		this.container.getBackground().setAlpha(60);

		this.nativeAd = new NativeAd(this, "PREROLL_AD");
		this.nativeAd.setAdListener(this);
		this.nativeAd.loadAd(0);

	}

	private void stopMediaView() {
		if (this.mediaView != null) {
			this.mediaView.stop();
		}

	}

	@Override
	public void onAdClicked(Ad ad) {
		Log.e("AdActivity", "onAdClicked");
		if (ad != this.nativeAd) {
			return;
		}
	}

	@Override
	public void onAdImpression(Ad ad) {
	}

	@Override
	public void onAdLoaded(Ad ad) {
		Log.e("AdActivity", "Ad onAdLoaded");
		if (ad != this.nativeAd) {
			return;
		}

		Log.e("AdActivity", "Ad loaded");

		// A retry can load a second ad, so the earlier view is destroyed and the container emptied
		// before the new one is added.
		if (this.mediaView != null) {
			this.mediaView.destroy();
		}
		this.container.removeAllViews();

		this.marginManager.getDimension(AdPosition.AD_MARGIN);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// The view is centered horizontally and sized to its content over the translucent white
		// container set in loadNativeAd.
		this.mediaView = new MediaView(this);
		this.mediaView.setLayoutParams(lp);

		this.nativeAd.setIsAutoControllVolume(true);
		this.mediaView.setNativeAd(this.nativeAd);
		this.mediaView.setClickable(true);
		this.mediaView.setDuplicateParentStateEnabled(true);

		this.mediaView.requestFocus();

		// set video to autoplay setting
		this.mediaView.setAutoplay(true);
		this.mediaView.unmute();

		this.mediaView.setId(100);

		this.container.addView(this.mediaView);

		int timeLineHeight = this.mediaView.getChildAt(0).getLayoutParams().height;
	}

	@Override
	public void onAdMute(Ad ad) {
		Log.e("AdActivity", "Ad onAdMute");
	}

	@Override
	public void onAdUnmute(Ad ad) {
		Log.e("AdActivity", "Ad onAdUnmute");
	}

	@Override
	public void onError(Ad ad, AdError error) {
		Log.e("AdActivity", "Ad onError=" + error.getErrorCode());

		// the first failure retries loading once
		if (loadRequested == true) {
			loadRequested = false;
			try {
				// The sleep blocks the callback thread for 500 ms before reloading.
				Thread.sleep(500);
				loadNativeAd();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			return;
		}
		handler.sendEmptyMessage(100);

		if (ad != this.nativeAd) {
			return;
		}
	}

	@Override
	public void onVideoEnd(Ad ad) {
		Log.e("AdActivity", "onVideoEnd");
		FloatWindows.hideSkipWindow(this);
		stopMediaView();
		if (!AppConfig.channel.equals("letv")) {
			Map<String, String> maps = new HashMap<String, String>();
			// Elapsed seconds since config.adStartTime, joined with an empty string to form the
			// map value.
			maps.put("AD_TIME", System.currentTimeMillis() / 1000 - config.adStartTime + "");
			maps.put("PLAY_URL", playUrl);
			maps.put("CHANNEL", AppConfig.channel);
			maps.put("VERSION", AppConfig.version);
			MobclickAgent.onEvent(getApplicationContext(), "AD_PLAY", maps);
		}
		// Uses the position and duration stored by the last onVideoProgress call.
		ReportManager.getInstance().writeAdvertise(nativeAd.getAdTitle(), 1, position, 1, type, playUrl, 1, duration);
		// The handler plays the content and finishes this activity.
		handler.sendEmptyMessage(100);
	}

	@Override
	public void onVideoProgress(Ad ad, int pos, int total) {
		Log.e("AdActivity", "Ad onVideoProgress" + pos + "**" + total);
		this.position = pos;
		this.duration = total;

		int jumptime = 0;
		// The skip threshold is chosen by position: up to 15000 ms uses key 15, below 30000 key
		// 30, below 60000 key 60, otherwise key 90. At 12000 ms with a value of 5 the ad turns
		// skippable, since 12000 > 5000.
		if (pos <= 15000) {
			String jump = config.getValue("15");
			// A missing or empty value leaves jumptime at 0, which keeps the ad unskippable; a
			// non-numeric value throws NumberFormatException.
			if (jump != null && !jump.equals(""))
				jumptime = Integer.parseInt(jump);
		} else if (pos < 30000) {
			String jump = config.getValue("30");
			if (jump != null && !jump.equals(""))
				jumptime = Integer.parseInt(jump);
		} else if (pos < 60000) {
			String jump = config.getValue("60");
			if (jump != null && !jump.equals(""))
				jumptime = Integer.parseInt(jump);
		} else {
			String jump = config.getValue("90");
			if (jump != null && !jump.equals(""))
				jumptime = Integer.parseInt(jump);
		}
		Log.e("AdActivity", "***********jumptime=" + jumptime);
		if (pendingInit == true) {
			FloatWindows.showSkipWindow(getApplicationContext());
			pendingInit = false;
		}

		// pos becomes the remaining time as a negative whole number of seconds, for example (5000
		// - 20000) / 1000 = -15, and that value is passed to the countdown.
		pos = (pos - total) / 1000;
		// The flag is reset on every callback, so skippable can turn false again when the position
		// crosses into a bucket with a larger threshold.
		skippable = false;
		// This tests the elapsed time. With jumptime 10, a 20000 ms ad is skippable once more
		// than 10000 ms have played.
		if (this.position > jumptime * 1000 && jumptime > 0)
			skippable = true;

		FloatWindows.updateSkipCountdown(pos, skippable);
	}

	@Override
	public void onVideoStart(Ad ad) {
		Log.e("AdActivity", "onVideoStart");
	}

	/**
	 * BACK while not skippable returns false without calling super, so onBackPressed never runs.
	 * When skippable, the key down sends message 100, and both key down and key up still reach
	 * super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.e("test xyz", "*****************dispatchKeyEvent=" + (event.getKeyCode()));
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (!skippable) {
				return false;
			}
			if (event.getAction() != KeyEvent.ACTION_DOWN) {
				break;
			}
			// The skip path mirrors onVideoEnd: hide the window, stop the video, report, then hand
			// off through message 100.
			FloatWindows.hideSkipWindow(getApplicationContext());
			stopMediaView();
			if (!AppConfig.channel.equals("letv")) {
				Map<String, String> maps = new HashMap<String, String>();
				maps.put("AD_TIME", System.currentTimeMillis() / 1000 - config.adStartTime + "");
				maps.put("PLAY_URL", playUrl);
				maps.put("CHANNEL", AppConfig.channel);
				maps.put("VERSION", AppConfig.version);
				MobclickAgent.onEvent(getApplicationContext(), "AD_PLAY", maps);
			}

			ReportManager.getInstance().writeAdvertise(nativeAd.getAdTitle(), 1, position, 1, type, playUrl, 1, duration);
			handler.sendEmptyMessage(100);

			break;

		default:
			break;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {

		// When skippable, super finishes the activity, which message 100 from the key down also
		// does.
		if (!skippable) {
			return;
		}
		Log.e("AdActivity", "**********onBackPressed*************");
		super.onBackPressed();
	}
}
