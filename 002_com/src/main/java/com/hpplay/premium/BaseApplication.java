/*
 * Holds the state shared by the opening-ad classes: the lifecycle count, the top activity name,
 * the pending-ad and ready flags, the current splash ad and the handler they post to. onCreate
 * creates the handler and registers ActivityLifecycleTracker where the platform provides lifecycle
 * callbacks.
 */
package com.hpplay.premium;

import android.app.Application;
import android.os.Build;
import android.os.Handler;

import com.intowow.sdk.InterstitialAd;
import com.intowow.sdk.SplashAdActivity;
import com.intowow.sdk.WebViewActivity;

public class BaseApplication extends android.app.Application {
	/**
	 * registerActivityLifecycleCallbacks is available from API level 14.
	 */
	private static final boolean supportsLifecycle = Build.VERSION.SDK_INT >= 14;
	private static BaseApplication instance = null;
	int startedCount = 0;
	String topActivityName = null;
	Handler handler = null;
	/**
	 * Starts true so the first activity resume can request an opening ad.
	 */
	boolean pendingOpenAd = true;
	boolean interstitialReady = false;
	InterstitialAd splashAd = null;
	static final String[] excludedActivities = new String[] { 
		AdActivity.class.getName(), 
		SplashAdActivity.class.getName(), 
		WebViewActivity.class.getName() };

	Runnable idleCheck = new DismissAdTask(this);

	@Override
	public void onCreate() {
		super.onCreate();

		this.handler = new Handler();
		instance = this;

		if (supportsLifecycle) {
			instance.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(this));
		}
	}
}
