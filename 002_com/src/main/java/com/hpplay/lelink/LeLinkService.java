/*
 * Android service whose lifetime bounds the LeLink background parts. onCreate builds the
 * play-message handler, sets up the report manager, registers a package add/remove receiver and
 * starts the TCP remote server, and onDestroy closes them in turn, writes a logout record and
 * cancels the report timer. onPlayerExit and getAppLabel are package-level helpers for the classes
 * that share this service.
 */
package com.hpplay.lelink;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.AppConfig;
import com.hpplay.happyplay.Logger;

/**
 * LeLink main service. Runs the remote-control server on TCP 54566, listens for package
 * installs and removals, and starts the report upload. Everything is stopped in onDestroy.
 * The daemon starts it when the LeLink switch is on.
 */
public final class LeLinkService extends Service {
    Context appContext;
    AirPlaySession playbackState;
    String pendingTag = "";
    boolean isInstalled = false;
    int sessionCounter = 0;
    boolean newPlayFlag = false;
    Handler handler;
    private TCPRemoteServer remoteServer;
    private PackageChangeReceiver packageReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("LeLinkService", "onCreate");
        appContext = getApplicationContext();
        playbackState = AirPlaySession.getInstance();
        handler = new PlayMessageHandler(this);
        // ReportManager builds its Handler on first use, so it is created here on the main thread
        ReportManager.getInstance().init(appContext, AppConfig.channel, "", "");
        packageReceiver = new PackageChangeReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);
        remoteServer = new TCPRemoteServer(appContext);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients only start the service.
        return null;
    }

    @Override
    public void onDestroy() {
        Logger.info("LeLinkService", "onDestroy");
        // Each resource is released only when still set and is then nulled, so a repeated cleanup
        // finds nothing to release.
        if (remoteServer != null) {
            remoteServer.close();
            remoteServer = null;
        }
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        ReportManager reportManager = ReportManager.getInstance();
        reportManager.writeLogout();
        if (reportManager.timer != null) {
            reportManager.timer.cancel();
            reportManager.timer = null;
        }
        // Passing null drops every pending message and callback, so none reaches
        // PlayMessageHandler after the service is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The play request of the last client has ended: the LeLink play flags are reset.
     */
    void onPlayerExit() {
        Logger.info("LeLinkService", "player exit");
        // playbackState is the shared AirPlaySession instance, so every other holder of it sees
        // the cleared flags.
        playbackState.videoStarted = false;
        playbackState.playRequested = false;
    }

    /**
     * 获取应用名称, or the package name itself when it is not installed.
     */
    static String getAppLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
