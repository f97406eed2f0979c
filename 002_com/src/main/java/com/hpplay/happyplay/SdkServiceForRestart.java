/*
 * A sticky Android service that acts as a watchdog. On creation it queues messages 1 and 2 on
 * ServiceWatchdogHandler, after 2 and 3 seconds, and it removes both on destroy so neither arrives
 * after the service is gone. Because onStartCommand returns START_STICKY, the system may recreate
 * it after a kill. It also offers checks for whether a service class is running and whether a
 * package is installed.
 */
package com.hpplay.happyplay;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;

public class SdkServiceForRestart extends Service {
    Context appContext;
    /**
     * The handler is built during field initialisation, which happens before onCreate sets
     * appContext.
     */
    Handler handler = new ServiceWatchdogHandler(this);

    public IBinder onBind(Intent intent) {
        // Binding is not offered; returning null refuses every bind.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.appContext = this.getApplicationContext();
        this.handler.sendEmptyMessageDelayed(1, 2000L);
        this.handler.sendEmptyMessageDelayed(2, 3000L);
    }

    /**
     * Returns false for a null context. Otherwise it searches only the first 80 running services
     * reported by ActivityManager, matching the class name exactly, and returns true on the first
     * match.
     */
    public static boolean isServiceRunning(Context context, String className) {
        if (context == null) {
            return false;
        } else {
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningServiceInfo> services = activityManager.getRunningServices(80);
            if (services.size() <= 0) {
                return false;
            } else {
                boolean running = false;
                for(int i = 0; i < services.size(); ++i) {
                    if (services.get(i).service.getClassName().equals(className)) {
                        running = true;
                        break;
                    }
                }

                return running;
            }
        }
    }

    public final boolean isPackageInstalled(String packageName) {
        // Scans every installed package for an exact name match. appContext is set in onCreate, so
        // calling this earlier throws NullPointerException.
        List<PackageInfo> packages = this.appContext.getPackageManager().getInstalledPackages(0);
        for(int i = 0; i < packages.size(); ++i) {
            if (packages.get(i).packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.handler.removeMessages(1);
        this.handler.removeMessages(2);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
