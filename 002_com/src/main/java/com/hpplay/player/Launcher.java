/*
 * Shows a full-screen waiting page while a cast session is being set up, and records its lifecycle
 * in the shared AirPlaySession singleton. onCreate builds the view tree and registers a receiver
 * that can close the page. onDestroy unregisters that receiver and stores disconnect data.
 * onResume arms two timer messages handled by LauncherHandler and onPause cancels them, so the
 * timers only run while the page is in the foreground. When the install channel is "tcl", a
 * surface-creation broadcast goes out on create and on every resume.
 */
package com.hpplay.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.AppConfig;
import com.hpplay.happyplay.Logger;
import com.tencent.stat.StatService;

public class Launcher extends Activity {
	AirPlaySession appState = AirPlaySession.getInstance();
	private LauncherReceiver launcherReceiver = new LauncherReceiver();
	private IntentFilter intentFilter = null;
	private FrameLayout rootLayout;
	private TextView secondaryText;
	private TextView primaryText;
	int currentDelay = 4;
	/**
	 * Default delay for message 5, in seconds (4 gives 4 * 1000 = 4000 ms); onResume also copies
	 * it into currentDelay each time the page returns.
	 */
	int delaySeconds = 4;
	private String installChannel;
	private String tclChannel = "tcl";
	public Handler handler = new LauncherHandler(this);

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("Launcher", "onCreate");

		// Runs before installChannel is assigned, which is why sendCreateSurfaceBroadcast reads
		// the manifest metadata itself instead of using the field.
		sendCreateSurfaceBroadcast();

		appState.launcherShowing = true;
		installChannel = this.getMetaDataOrDefault("InstallChannel", "sdk");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// 隐藏状态栏
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.rootLayout = new FrameLayout(this);
		FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(
				-1, -1, 17);
		this.rootLayout.setLayoutParams(rootLayoutParams);
		this.rootLayout.setBackgroundColor(Color.parseColor("#ff14161A"));

		this.primaryText = new TextView(this);
		FrameLayout.LayoutParams primaryTextParams = new FrameLayout.LayoutParams(
				-2, -2, 81);
		primaryTextParams.bottomMargin = 48;
		primaryText.setLayoutParams(primaryTextParams);
		primaryText.setTextColor(Color.WHITE);
		primaryText.setTextSize(48.0F);

		this.secondaryText = new TextView(this);
		FrameLayout.LayoutParams secondaryTextParams = new FrameLayout.LayoutParams(
				-2, -2, 85);
		secondaryText.setLayoutParams(secondaryTextParams);
		secondaryText.setTextColor(Color.WHITE);
		secondaryText.setTextSize(32.0F);

		rootLayout.addView(primaryText);
		rootLayout.addView(secondaryText);

		setContentView(this.rootLayout);

		intentFilter = new IntentFilter();
		this.intentFilter.addAction("com.hpplaysdk.happyplay.LAUNCHER_STOP");
		this.intentFilter
				.addAction("com.hpplaysdk.happyplay.LAUNCHER_FORCE_STOP");
		// Registered here and unregistered only in onDestroy, so the receiver stays live across
		// pause and resume; LAUNCHER_STOP is delivered too, but only the force-stop action
		// finishes the page.
		this.registerReceiver(this.launcherReceiver, this.intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		appState.launcherResumed = false;
		Logger.debug("Launcher", "onPause");
		// Loops until no message 5 or 6 is left queued, so no timer fires while the page is
		// paused.
		while (this.handler.hasMessages(5)) {
			this.handler.removeMessages(5);
		}
		while (this.handler.hasMessages(6)) {
			this.handler.removeMessages(6);
		}
		StatService.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.debug("Launcher", "onStop");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug("Launcher", "onResume");

		sendCreateSurfaceBroadcast();

		appState.launcherResumed = true;

		while (this.handler.hasMessages(5)) {
			this.handler.removeMessages(5);
		}
		while (this.handler.hasMessages(6)) {
			this.handler.removeMessages(6);
		}
		// Clearing before rescheduling means repeated resumes never stack duplicate timers; with
		// the default of 4, message 5 fires after 4000 ms and message 6 after 1000 ms.
		this.currentDelay = this.delaySeconds;
		this.handler.sendEmptyMessageDelayed(5, this.delaySeconds * 1000);
		this.handler.sendEmptyMessageDelayed(6, 1000L);
		StatService.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(this.launcherReceiver);
		Logger.debug("Launcher", "destroyed");
		appState.launcherShowing = false;
		// The "tcl" branch is taken when either the manifest InstallChannel or AppConfig.channel
		// matches, ignoring case; only there is a real disconnect time kept, and other channels
		// reset it to 0.
		if ((this.installChannel.equalsIgnoreCase(this.tclChannel))
				|| (AppConfig.channel.equalsIgnoreCase("tcl"))) {
			appState.lastDisconnectTime = System.currentTimeMillis();

			// mirrorToTving is only ever set true here, when itvsignal is nonzero while
			// itvsignalold is still zero; this method never clears it.
			if ((AirPlaySession.itvsignal != 0) && (AirPlaySession.itvsignalold == 0)) {
				AirPlaySession.mirrorToTving = true;
			}
		} else {
			appState.lastDisconnectTime = 0L;
		}
		appState.launcherActive = false;
		Logger.debug("Launcher", "mirror2tving=" + AirPlaySession.mirrorToTving
				+ ",LastDisconnectTime=" + appState.lastDisconnectTime + ",interval="
				+ appState.disconnectInterval);
	}

	@Override
	public void onBackPressed() {
		Logger.debug("Launcher", "onBackPressed");

		// Each stop broadcast goes out only when its matching session flag is set, so pressing
		// back with nothing playing just finishes the page.
		if ((this.appState.mirrorVideoRunning) || (this.appState.hasMirrorService)) {
			Intent intent = new Intent(
					"com.hpplaysdk.happyplay.MIRROR_FORCE_STOP");
			sendBroadcast(intent);
		}

		if ((this.appState.hasAudioSession) || (this.appState.videoPlaying)) {
			Intent intent = new Intent(
					"com.hpplaysdk.happyplay.STOPPLAYER_FROMAUDIO");
			sendBroadcast(intent);
		}

		finish();
	}

	void sendCreateSurfaceBroadcast() {
		String channel = getMetaDataOrDefault("InstallChannel", "sdk");
		if (channel.equalsIgnoreCase("tcl")) {
			Logger.info("Launcher", "send com.hpplay.happyplay.aw.createsurfaceview");
			sendBroadcast(new Intent("com.hpplay.happyplay.aw.createsurfaceview"));
		}
	}

	String getMetaDataOrDefault(String name, String defaultValue) {
		// Falls back to defaultValue only when getMetaData returns null.
		String metaData = getMetaData(name);
		if (metaData == null)
			metaData = defaultValue;
		return metaData;
	}

	private String getMetaData(String name) {
		Object object = null;
		PackageManager packageManager = getPackageManager();
		try {
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// A NameNotFoundException, a missing metaData bundle or an absent key all end in the
			// fixed "allcast" string; a value that is present, of any type, is returned through
			// toString().
			if ((applicationInfo != null) && (applicationInfo.metaData != null))
				object = applicationInfo.metaData.get(name);
		} catch (PackageManager.NameNotFoundException e) {
			return "allcast";
		}
		if (object == null)
			return "allcast";
		return object.toString();
	}

	// Closes the launcher when a force-stop broadcast arrives
	private void handleReceivedIntent(Intent intent) {
		// Uses startsWith rather than equals, so any action that begins with the force-stop name
		// also finishes the page.
		if (intent != null && intent.getAction() != null
				&& intent.getAction().startsWith("com.hpplaysdk.happyplay.LAUNCHER_FORCE_STOP")) {
			finish();
		}
	}

	class LauncherReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleReceivedIntent(intent);
		}
	}
}
