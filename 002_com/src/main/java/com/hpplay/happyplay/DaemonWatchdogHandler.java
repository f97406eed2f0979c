/*
 * Drives the daemon service's periodic check. Message 6 looks at which companion packages are
 * installed and whether their services run, starts a missing one through an intent naming a
 * package and action, and posts itself again through the service's watchdogHandler. It reads the
 * service's context, prefs and watchdogHandler and calls back isPackageInstalled and
 * onExternalAirPlayRunning, so those must be set before the first message arrives.
 */
package com.hpplay.happyplay;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

final class DaemonWatchdogHandler extends Handler {
    /**
     * Every branch dereferences this, so a null service fails at the first message 6 handled while
     * platformType is 1.
     */
    private daemonService service;

    DaemonWatchdogHandler(daemonService service) {
        this.service = service;
    }

    // Restarts the companion AirPlay services once a minute when they are not running.
    @Override
    public final void handleMessage(Message msg) {
        Intent intent;
        switch (msg.what) {
            case 6:
                // Only mode 1 does any work and re-arms; in any other mode message 6 is dropped
                // and the cycle ends.
                if (AppConfig.platformType == 1) {
                    // With both packages installed, only the game service is kept running and the
                    // aw package is left alone.
                    if (this.service.isPackageInstalled("com.hpplay.happyplay.aw") && this.service.isPackageInstalled("com.hpplay.happyplay.game")) {
                        // The running check names a service class, but the start intent names only
                        // the package and action. Which component actually starts is therefore
                        // left to that package's intent filters.
                        if (!daemonService.isServiceRunning(this.service.context, "com.hpplay.happyplay.game.AirPlayService")) {
                            intent = new Intent();
                            intent.setPackage("com.hpplay.happyplay.game");
                            intent.setAction("android.intent.action.START_LEBO_MINI_SERVICE");
                            this.service.context.startService(intent);
                        }
                    } else if (!this.service.isPackageInstalled("com.hpplay.happyplay.game")) {
                        if (this.service.isPackageInstalled("com.hpplay.happyplay.aw")) {
                            // Both checks send the same package and action, so one tick can send
                            // the start intent twice.
                            if (!daemonService.isServiceRunning(this.service.context, "com.example.newui.mainService")) {
                                intent = new Intent();
                                intent.setPackage("com.hpplay.happyplay.aw");
                                intent.setAction("android.intent.action.START_LEBO_MINI_SERVICE");
                                this.service.context.startService(intent);
                            }
                            if (!daemonService.isServiceRunning(this.service.context, "com.hpplay.happyplay.aw.AirPlayService")) {
                                intent = new Intent();
                                intent.setPackage("com.hpplay.happyplay.aw");
                                intent.setAction("android.intent.action.START_LEBO_MINI_SERVICE");
                                this.service.context.startService(intent);
                            } else {
                                // Runs only when the aw service is already up. The custom name
                                // preference, "air" when unset, is broadcast as the sdkname extra
                                // and onExternalAirPlayRunning is called, on every tick for as
                                // long as that service stays up.
                                String str = this.service.prefs.getString("happyplay_name_custom", "air");
                                intent = new Intent("com.hpplay.share_sdk_name");
                                intent.putExtra("sdkname", str);
                                this.service.context.sendBroadcast(intent);
                                this.service.onExternalAirPlayRunning();
                            }
                        }
                    } else if (!daemonService.isServiceRunning(this.service.context, "com.hpplay.happyplay.game.AirPlayService")) {
                        intent = new Intent();
                        intent.setPackage("com.hpplay.happyplay.game");
                        intent.setAction("android.intent.action.START_LEBO_MINI_SERVICE");
                        this.service.context.startService(intent);
                    }
                    // Re-arms every 60 s for as long as mode stays 1.
                    this.service.watchdogHandler.sendEmptyMessageDelayed(6, 60000);
                }
                return;
            default:
                return;
        }
    }
}
