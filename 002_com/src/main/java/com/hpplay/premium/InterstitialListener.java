/*
 * Decides the fate of the splash interstitial started by AdLoadTask. A load error or a display
 * destroys it and clears the shared reference. A completed load keeps it and marks
 * interstitialReady only if it is still the current ad, the app is in the foreground, and the
 * requesting activity is alive and still on top; the remaining callbacks do nothing.
 */
package com.hpplay.premium;

import android.app.Activity;

import com.intowow.sdk.Ad;
import com.intowow.sdk.AdError;
import com.intowow.sdk.InterstitialAd.InterstitialAdListener;

final class InterstitialListener implements InterstitialAdListener {
   private AdLoadTask parent;
   private final Activity activity;
   InterstitialListener(AdLoadTask t, Activity act) {
      parent = t;
      activity = act;
   }
   public final void onError(Ad ad, AdError error) {
      if (parent.application.splashAd != null) {
         parent.application.splashAd.destroy();
         parent.application.splashAd = null;
      }
   }
   public final void onAdClicked(Ad ad) {
   }
   public final void onAdImpression(Ad ad) {
   }
   public final void onAdMute(Ad ad) {
   }
   public final void onAdUnmute(Ad ad) {
   }
   public final void onVideoStart(Ad ad) {
   }
   public final void onVideoEnd(Ad ad) {
   }
   public final void onVideoProgress(Ad ad, int pos, int total) {
   }
   public final void onAdLoaded(Ad ad) {
      // Loads of an ad that was already replaced or destroyed are ignored.
      if (parent.application.splashAd != null && parent.application.splashAd == ad) {
         // A count of zero means the app went to the background while the ad was loading.
         if (parent.application.startedCount == 0) {
            if (parent.application.splashAd != null) {
               parent.application.splashAd.destroy();
               parent.application.splashAd = null;
            }
            return;
         }
         if (activity != null && !activity.isFinishing()) {
            // topActivityName is set on each resume before the task is posted, so a mismatch means
            // another activity has come to the front.
            if (!parent.application.topActivityName
                  .equals(activity.getClass().getName())) {
               if (parent.application.splashAd != null) {
                  parent.application.splashAd.destroy();
                  parent.application.splashAd = null;
               }
               return;
            }
            if (parent.application.splashAd != null) {
               parent.application.interstitialReady = true;
            }
            return;
         }
         // Reached when the activity is null or finishing.
         if (parent.application.splashAd != null) {
            parent.application.splashAd.destroy();
            parent.application.splashAd = null;
         }
      }
   }
   public final void onInterstitialDisplayed(Ad ad) {
      // Once shown, the ad is not kept: the ready flag is cleared and the object destroyed, so a
      // later pending request can create a new one.
      parent.application.interstitialReady = false;
      if (parent.application.splashAd != null) {
         parent.application.splashAd.destroy();
         parent.application.splashAd = null;
      }
   }
   public final void onInterstitialDismissed(Ad ad) {
   }
}
