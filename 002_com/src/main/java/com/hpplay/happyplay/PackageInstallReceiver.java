/*
 * Handles package-added broadcasts for the daemon service. Depending on which package arrived, it
 * posts a delayed handler message, reports a statistic and starts a service in that package, or
 * starts a named service. Afterwards it clears the service's pending package name if it matches.
 */
package com.hpplay.happyplay;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

final class PackageInstallReceiver extends BroadcastReceiver {
    private daemonService service = null;

    PackageInstallReceiver(daemonService daemonservice) {
        this.service = daemonservice;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The package name comes from the intent's data URI; for example package:com.example gives
        // com.example.
        String packagename = intent.getData().getSchemeSpecificPart();
        try {
            context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            if (packagename.equals("com.hpplay.happyplay.test")) {
                // Message 44 is posted to the service handler with a 5-second delay rather than
                // handled here.
                this.service.handler.sendEmptyMessageDelayed(44, 5000L);
            } else if (packagename.equals("com.hpplay.happyplay.aw") && !this.service.isPackageInstalled("com.hpplay.happyplay.game")) {
                StatReporter.getInstance().reportAction("3", this.service.statInfo);

                try {
                    intent = new Intent();
                    intent.setPackage(packagename);
                    intent.setAction("android.intent.action.START_LEBO_MINI_SERVICE");
                    this.service.context.startService(intent);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (packagename.equals("com.hpplay.remotecontal")) {
                Logger.debug("Daemon", "jmk: remote installed  success, open ");
                intent = new Intent();
                ComponentName componentname = new ComponentName("com.hpplay.remotecontal", "com.hpplay.remotecontal.MainService");
                intent.setComponent(componentname);
                this.service.context.startService(intent);
            }

            // Any added package equal to pendingPackage clears it to an empty string, whichever
            // branch above ran.
            if (packagename.equals(this.service.pendingPackage)) {
                this.service.pendingPackage = "";
            }
        }
    }
}
