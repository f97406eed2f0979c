/*
 * Counts the app's lifecycle events on the shared BaseApplication and drives the opening-ad flow
 * from them. A resume with pendingOpenAd set schedules an AdLoadTask one second later, unless a
 * splash ad already exists or the activity is in the excluded list. When the count falls back to
 * zero, DismissAdTask is scheduled two seconds later, and any later resume cancels it.
 */
package com.hpplay.premium;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;

final class ActivityLifecycleTracker implements
      ActivityLifecycleCallbacks {
   private BaseApplication application;
   ActivityLifecycleTracker(BaseApplication app) {
      application = app;
   }
   @Override
   public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
   }
   @Override
   public final void onActivityStarted(Activity activity) {
      // Start and resume each add one and pause and stop each subtract one. One activity passing
      // through start, resume, pause and stop counts 1, 2, 1, 0, so only the stop schedules the
      // idle check.
      application.startedCount = application.startedCount + 1;
   }
   @Override
   public final void onActivityResumed(Activity activity) {
      application.startedCount = application.startedCount + 1;
      application.topActivityName = activity.getClass().getName();
      if (application.handler != null) {
         application.handler.removeCallbacks(application.idleCheck);
      }
      // pendingOpenAd is cleared before the exclusion check, so resuming an excluded activity also
      // uses up the pending request.
      if (application.pendingOpenAd == true) {
         application.pendingOpenAd = false;
         if (application.splashAd == null) {
            for (String name : BaseApplication.excludedActivities) {
               if (name.equals(activity.getClass().getName())) {
                  return;
               }
            }
            if (application.handler != null) {
               application.handler.postDelayed(new AdLoadTask(application,
                     activity), 1000);
            }
         }
      }
   }
   @Override
   public final void onActivityPaused(Activity activity) {
      application.startedCount = application.startedCount - 1;
      if (application.handler == null) {
         return;
      }
      if (application.startedCount != 0) {
         return;
      }
      application.handler.removeCallbacks(application.idleCheck);
      // Removing the callback first keeps a single pending idle check, so its two-second delay
      // restarts from the latest drop to zero.
      application.handler.postDelayed(application.idleCheck, 2000);
   }
   @Override
   public final void onActivityStopped(Activity activity) {
      application.startedCount = application.startedCount - 1;
      if (application.handler == null) {
         return;
      }
      if (application.startedCount != 0) {
         return;
      }
      application.handler.removeCallbacks(application.idleCheck);
      application.handler.postDelayed(application.idleCheck, 2000);
   }
   @Override
   public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
   }
   @Override
   public final void onActivityDestroyed(Activity activity) {
   }
}
