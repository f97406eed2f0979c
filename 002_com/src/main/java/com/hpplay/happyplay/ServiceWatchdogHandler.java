/*
 * Handler for two self-rescheduling checks posted on the SdkServiceForRestart handler. Message 1,
 * only on platform type 1, finds which of the aw and game packages are installed and sends a start
 * action to any whose service isn't running. Message 2 broadcasts a restart request when the
 * daemon service isn't running and one of two package conditions holds. Message 2 always reposts
 * itself after 60 seconds; message 1 does so only on platform type 1.
 */
package com.hpplay.happyplay;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

final class ServiceWatchdogHandler extends Handler {
    private SdkServiceForRestart service = null;

    ServiceWatchdogHandler(SdkServiceForRestart sdkServiceForRestart) {
        this.service = sdkServiceForRestart;
    }

    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                if (AppConfig.platformType != 1) {
                    // Breaking here skips the repost at the end of the case, so on other platform
                    // types message 1 runs once and stops.
                    break;
                }
                // With both packages installed, only the game service is kept running; the aw
                // checks apply only when game is absent.
                if (this.service.isPackageInstalled("com.hpplay.happyplay.aw") && this.service.isPackageInstalled("com.hpplay.happyplay.game")) {
                    if (!SdkServiceForRestart.isServiceRunning(this.service.appContext, "com.hpplay.happyplay.game.AirPlayService")) {
                        Intent intent = new Intent();
                        intent.setPackage("com.hpplay.happyplay.game");
                        intent.setAction("android.intent.action.START_LEBO_MINI_SERVICE");
                        this.service.appContext.startService(intent);
                    }
                } else if (this.service.isPackageInstalled("com.hpplay.happyplay.game")) {
                    if (!SdkServiceForRestart.isServiceRunning(this.service.appContext, "com.hpplay.happyplay.game.AirPlayService")) {
                        Intent intent = new Intent();
                        intent.setPackage("com.hpplay.happyplay.game");
                        intent.setAction("android.intent.action.START_LEBO_MINI_SERVICE");
                        this.service.appContext.startService(intent);
                    }
                } else if (this.service.isPackageInstalled("com.hpplay.happyplay.aw")) {
                    // With aw alone, two service names are checked and either one missing sends
                    // the same start intent, so both missing sends it twice.
                    if (!SdkServiceForRestart.isServiceRunning(this.service.appContext, "com.example.newui.mainService")) {
                        Intent intent = new Intent();
                        intent.setPackage("com.hpplay.happyplay.aw");
                        intent.setAction("android.intent.action.START_LEBO_MINI_SERVICE");
                        this.service.appContext.startService(intent);
                    }
                    if (!SdkServiceForRestart.isServiceRunning(this.service.appContext, "com.hpplay.happyplay.aw.AirPlayService")) {
                        Intent intent = new Intent();
                        intent.setPackage("com.hpplay.happyplay.aw");
                        intent.setAction("android.intent.action.START_LEBO_MINI_SERVICE");
                        this.service.appContext.startService(intent);
                    }
                }
                this.service.handler.sendEmptyMessageDelayed(1, 60000);
                return;
            case 2:
                // Broadcast a restart when neither package is installed and the daemon service is
                // down.
                if (!this.service.isPackageInstalled("com.hpplay.happyplay.aw") && !this.service.isPackageInstalled("com.hpplay.happyplay.game") && !SdkServiceForRestart.isServiceRunning(this.service.appContext, "com.hpplay.happyplay.daemonService")) {
                    this.service.getApplicationContext().sendBroadcast(new Intent("com.hpplay.happyplay.RESTART_SERVICE"));
                }
                // The second case: this app is itself the aw package, game isn't installed, and
                // the daemon service is down.
                if (this.service.getApplicationContext().getPackageName().equals("com.hpplay.happyplay.aw") && !this.service.isPackageInstalled("com.hpplay.happyplay.game") && !SdkServiceForRestart.isServiceRunning(this.service.appContext, "com.hpplay.happyplay.daemonService")) {
                    this.service.getApplicationContext().sendBroadcast(new Intent("com.hpplay.happyplay.RESTART_SERVICE"));
                }
                this.service.handler.sendEmptyMessageDelayed(2, 60000);
                return;
            default:
                return;
        }
    }
}
