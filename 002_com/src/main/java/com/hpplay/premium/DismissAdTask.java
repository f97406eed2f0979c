/*
 * Runs two seconds after the lifecycle count reaches zero. If nothing has started since, it
 * re-arms the opening ad for the next resume, and it destroys the splash ad unless that ad has
 * loaded and is waiting to show.
 */
package com.hpplay.premium;

final class DismissAdTask implements Runnable {
   private BaseApplication application;
   DismissAdTask(BaseApplication app) {
      application = app;
   }
   @Override
   public final void run() {
      application.pendingOpenAd = (application.startedCount == 0);
      if (application.interstitialReady == true) {
         return;
      }
      if (application.splashAd != null) {
         application.splashAd.destroy();
         application.splashAd = null;
      }
   }
}
