/*
 * Runnable posted by ActivityLifecycleTracker one second after a qualifying resume; it creates the
 * app-wide splash interstitial for that activity, attaches an InterstitialListener holding this
 * task and starts loading.
 */
package com.hpplay.premium;

import android.app.Activity;

import com.intowow.sdk.InterstitialAd;

final class AdLoadTask implements Runnable {
   BaseApplication application;
   private final Activity activity;
   AdLoadTask(BaseApplication app, Activity act) {
      application = app;
      activity = act;
   }
   @Override
   public final void run() {
      application.splashAd = new InterstitialAd(activity,
            "OPEN_SPLASH_FOREGROUND");
      if (application.splashAd != null) {
         application.splashAd
               .setAdListener(new InterstitialListener(this, activity));
         application.splashAd.loadAd();
      }
   }
}
