/*
 * Timer task that works on a daemonService each time it fires. First it toggles the service
 * monitor between checking its result and browsing again. Then, unless the service keeps .apk
 * files, it deletes every .apk in the service's files directory except the current download.
 */
package com.hpplay.happyplay;

import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;

final class ApkCleanupTask extends TimerTask {
    private daemonService service = null;

    ApkCleanupTask(daemonService daemonservice) {
        this.service = daemonservice;
    }

    public final void run() {
        // tickCount picks the step: even ticks check isFound and stop browsing, odd ticks start
        // browsing. Example: tick 3 starts a browse and tick 4 checks it and stops it.
        ++this.service.tickCount;
        if (this.service.tickCount % 2L == 0L) {
            if (this.service.getServiceMonitor() != null) {
                // If the monitor reports nothing found, a restart broadcast is sent before
                // browsing stops.
                if (!this.service.getServiceMonitor().isFound()) {
                    this.service.context.sendBroadcast(new Intent("com.hpplay.happyplay.RESTART_SERVICE"));
                }

                this.service.getServiceMonitor().stopBrowse();
            }
        } else if (this.service.getServiceMonitor() != null) {
            this.service.getServiceMonitor().startBrowse();
        }

        if (!this.service.keepApkFiles) {
            ArrayList<String> apkFiles = this.service.listFilesWithExtension(this.service.getFilesDir().getAbsolutePath() + "/", "apk");

            for (int i = 0; i < apkFiles.size(); ++i) {
                String delFile = this.service.getFilesDir().getAbsolutePath() + "/" + apkFiles.get(i);
                File f = new File(delFile);
                if (f.exists()) {
                    // currentDownloadFile is compared as a full path, so it has to be stored in
                    // the same "dir/name" form as delFile for this skip to match.
                    if (!this.service.currentDownloadFile.equals(delFile)) {
                        f.delete();
                    } else {
                        Log.e("Daemon", "currentdownfile=" + this.service.currentDownloadFile);
                    }
                }
            }
        }

    }
}
