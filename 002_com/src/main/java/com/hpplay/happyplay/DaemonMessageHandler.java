/*
 * Runs the daemon service's start-up and its network and mDNS lifecycle as a message loop. Each
 * message code performs one step on the owning service's shared fields, and many steps reschedule
 * themselves through service.handler until a condition holds. Code 370 loads the native library,
 * restores preferences, starts the file HTTP server, takes the multicast lock and queues code 20,
 * which starts delayed initialisation on a worker thread. Codes 21 and 22 poll until the network
 * connects, code 37 starts mDNS, and codes 24 and 39 stop the servers and mDNS. Server connect,
 * relicensing and feature loading run on threads that are handed this handler.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.apple.dnssd.DNSSDEmbedded;
import com.hpplay.hardware.PlatformChecker;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

final class DaemonMessageHandler extends Handler {
    /**
     * Owning service. Every piece of state read or written here lives on it and is shared with the
     * worker threads started below, which reach it through this field.
     */
    daemonService service;

    DaemonMessageHandler(daemonService daemonservice) {
        this.service = daemonservice;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Unknown codes fall through to default and do nothing before the base call at the end.
        switch (msg.what) {
            case 20:
                Log.i("Daemon", "DELAY INIT ...");
                new DelayedInitThread(this).start();
                break;
            case 21:
                // Polls until connected: while disconnected, code 21 is retried after 2000 ms.
                // Once connected, readiness is marked only when the type is "AP" and networking is
                // not suspended; otherwise polling simply stops without marking anything.
                this.service.networkHelper.refreshNetworkState();
                if (!this.service.networkHelper.isConnected()) {
                    this.service.handler.sendEmptyMessageDelayed(21, 2000);
                } else if (this.service.networkHelper.getNetworkType().equals("AP") && !this.service.networkSuspended) {
                    Logger.info("Daemon", "[AP] connected");
                    this.service.networkConnected = true;
                    // apMode is assigned after onNetworkReady, so onNetworkReady still sees the
                    // previous value.
                    this.service.onNetworkReady();
                    this.service.apMode = true;
                }
                break;
            case 22:
                // Same polling as code 21, but it waits for "WIFI" and clears apMode after
                // readiness is marked.
                this.service.networkHelper.refreshNetworkState();
                if (!this.service.networkHelper.isConnected()) {
                    this.service.handler.sendEmptyMessageDelayed(22, 2000);
                } else if (this.service.networkHelper.getNetworkType().equals("WIFI") && !this.service.networkSuspended) {
                    this.service.networkConnected = true;
                    this.service.onNetworkReady();
                    this.service.apMode = false;
                }
                break;
            case 23:
                // Waits for external storage by rechecking every 2000 ms while it is not mounted.
                // Once mounted, it queues delayed init (code 20) after 500 ms.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Logger.info("Daemon", "Checking SDCARD......");
                    this.service.handler.sendEmptyMessageDelayed(23, 2000);
                } else {
                    this.service.handler.sendEmptyMessageDelayed(20, 500);
                }
                break;
            case 24:
                // restartMdns is set before stopping, so that when MdnsListener.onEnd runs it
                // schedules a fresh start (code 37) instead of leaving mDNS down.
                this.service.restartMdns = true;
                if (this.service.primaryServer != null) {
                    this.service.primaryServer.stop();
                }
                if (this.service.secondaryServer != null) {
                    this.service.secondaryServer.stop();
                }
                if (this.service.tertiaryServer != null) {
                    this.service.tertiaryServer.stop();
                }
                // Checks slots 0 to 9. Only a slot whose slotFlags entry is set and that holds a
                // server is stopped, and its services entry is then marked not ready.
                for (int i = 0; i < 10; i++) {
                    if (this.service.config.slotFlags[i] && this.service.targetServers[i] != null) {
                        this.service.targetServers[i].stop();
                        this.service.config.services[i].ready = false;
                    }
                }
                try {
                    // Waits 500 ms after the servers are stopped before DNSSDEmbedded.exit. The
                    // pause blocks this handler's thread, so no other message is handled
                    // meanwhile.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DNSSDEmbedded.exit();
                break;
            case 25:
                Logger.info("Daemon", "Connect Server ... ");
                // Skipped while serverConnecting is true, so a request that arrives during a
                // connect does not start a second thread.
                if (!this.service.serverConnecting) {
                    new ServerConnectThread(this).start();
                }
                break;
            case 27:
                this.service.stopSelf();
                break;
            case 28:
                this.service.waiting = false;
                break;
            case 37:
                if (this.service.mdnsRunning) {
                    Log.i("Daemon", "MDNSD Is Started");
                    this.service.handler.sendEmptyMessageDelayed(37, 2000);
                } else {
                    DNSSDEmbedded.listeners.clear();
                    DNSSDEmbedded.init(new MdnsListener(this));
                }
                break;
            case 39:
                if (!this.service.mdnsRunning) {
                    Log.i("Daemon", "MDNSD Is Stopped");
                } else {
                    // Stops mDNS without a restart. restartMdns is cleared first so onEnd
                    // schedules nothing. The close broadcast then carries the device name under
                    // "SN", and the same stop sequence as code 24 follows.
                    this.service.restartMdns = false;
                    Intent intent = new Intent();
                    intent.setAction("com.hpplaysdk.happyplay.aw.mdns_close");
                    Bundle bundle = new Bundle();
                    this.service.jdns.getFun1();
                    bundle.putString("SN", this.service.deviceName);
                    intent.putExtras(bundle);
                    this.service.sendBroadcast(intent);
                    if (this.service.mdnsRunning) {
                        if (this.service.primaryServer != null) {
                            this.service.primaryServer.stop();
                        }
                        if (this.service.secondaryServer != null) {
                            this.service.secondaryServer.stop();
                        }
                        if (this.service.tertiaryServer != null) {
                            this.service.tertiaryServer.stop();
                        }
                        for (int i1 = 0; i1 < 10; i1++) {
                            if (this.service.config.slotFlags[i1] && this.service.targetServers[i1] != null) {
                                this.service.targetServers[i1].stop();
                                this.service.config.services[i1].ready = false;
                            }
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e22) {
                            e22.printStackTrace();
                        }
                        DNSSDEmbedded.exit();
                    }
                }
                break;
            case 40:
                Log.i("Daemon", "Relicensing...");
                if (!this.service.relicensing) {
                    new RelicenseThread(this).start();
                }
                break;
            case 41:
                // loadingFeatures is set here before the thread starts, and FeatureLoaderThread
                // clears it when done, so at most one loader runs at a time.
                if (!this.service.loadingFeatures) {
                    this.service.loadingFeatures = true;
                    new FeatureLoaderThread(this).start();
                }
                break;
            case 42:
                // An empty toastMessage shows nothing.
                if (!this.service.config.toastMessage.equals("")) {
                    Toast.makeText(this.service.context, this.service.config.toastMessage, Toast.LENGTH_LONG).show();
                }
                break;
            case 43: {
                // Writes the default license file and applies it.
                File def_f = new File(this.service.dataDir + "/happyplay.dat");
                // Saves the fixed UUID under happyplay_uuid and writes the first 512 bytes of
                // licenseData to happyplay.dat in dataDir. It then passes the same UUID and
                // directory to the native side and reports the license as updated. IOExceptions
                // are caught silently, and the later steps still run.
                SharedPreferences.Editor editor = this.service.prefs.edit();
                editor.putString("happyplay_uuid", "<DEFAULT_LICENSE_UUID>");
                editor.commit();
                if (!def_f.exists()) {
                    try {
                        def_f.createNewFile();
                    } catch (IOException e) {
                    }
                }
                try {
                    RandomAccessFile bf = new RandomAccessFile(def_f, "rw");
                    // "rw" mode writes from offset 0 without truncating, so an existing longer
                    // file keeps its bytes past 512. licenseData must hold at least 512 bytes, or
                    // write throws IndexOutOfBoundsException, which is not caught here.
                    bf.write(this.service.licenseData, 0, 512);
                    bf.close();
                } catch (IOException e) {
                }
                this.service.jdns.setFun131("<DEFAULT_LICENSE_UUID>", this.service.dataDir);
                this.service.onLicenseUpdated(true);
                break;
            }
            case 44:
                // Sends the start broadcast only when the AirPlayService class is not among the
                // running services.
                if (!daemonService.isServiceRunning(this.service.context, "com.hpplay.happyplay.aw.AirPlayService")) {
                    this.service.context.sendBroadcast(new Intent("com.hpplay.happyplay.STARTAIRPLAYSERVICE"));
                }
                break;
            case 370: {
                // Platform type 0 asks both other daemons to stop and then continues. Any other
                // type continues only when no other SDK daemon is running; otherwise this service
                // stops itself.
                if (AppConfig.platformType == 0) {
                    this.service.sendBroadcast(new Intent("com.hpplaysdk.happyplay.StopDaemon"));
                    Logger.info("Daemon", "Force Stop SDK Daemon...");
                    this.service.sendBroadcast(new Intent("com.hpplayprivatesdk.happyplay.StopDaemon"));
                    Logger.info("Daemon", "Force Stop apk Daemon...");
                } else if (this.service.otherSdkRunning) {
                    this.service.stopSelf();
                    Log.i("Daemon", "Another App With The SDk Is Running, Skipped");
                    break;
                }
                this.service.initEnvironment();
                // Either a null JDNS instance or an UnsatisfiedLinkError from the first native
                // call marks the device as unsupported. In both cases NOT_SUPPORT is broadcast and
                // the service stops before any further setup.
                this.service.jdns = JDNS.getInstance(this.service.context);
                if (this.service.jdns == null) {
                    this.service.sendBroadcast(new Intent("com.hpplaysdk.happyplay.NOT_SUPPORT"));
                    this.service.stopSelf();
                    Log.i("Daemon", "Load so file failed, Not support device...");
                    break;
                }
                try {
                    this.service.nativeInfo = this.service.jdns.getFun1();
                } catch (UnsatisfiedLinkError ex) {
                    ex.printStackTrace();
                    this.service.sendBroadcast(new Intent("com.hpplaysdk.happyplay.NOT_SUPPORT"));
                    this.service.stopSelf();
                    Log.i("Daemon", "Not Support Device...");
                    break;
                }
                // A value of 1 is the unset default. It is replaced by a random id from 100 to 998
                // (nextInt(899) returns 0 to 898, plus 100) and saved, so later starts reuse the
                // same id.
                int device_init_id = this.service.prefs.getInt("device_init_id", 1);
                if (device_init_id == 1) {
                    device_init_id = new Random().nextInt(899) + 100;
                    SharedPreferences.Editor editor = this.service.prefs.edit();
                    editor.putInt("device_init_id", device_init_id);
                    editor.commit();
                }
                String postfix = "";
                this.service.deviceName = this.service.prefs.getString("happyplay_name_custom", this.service.config.defaultName);
                // The saved index is reduced mod 1920, then kept only if its remainder mod 16 is 0
                // to 5, and reset to 0 otherwise. For example, 37 gives 37 % 16 = 5 and is kept;
                // 40 gives 8 and becomes 0; a negative value also becomes 0.
                int happyplay_name_preference_index = this.service.prefs.getInt("happyplay_name_preference_index", 0) % 1920;
                if (happyplay_name_preference_index % 16 > 5 || happyplay_name_preference_index % 16 < 0) {
                    happyplay_name_preference_index = 0;
                } else {
                    happyplay_name_preference_index %= 16;
                }
                if (happyplay_name_preference_index != 5) {
                    this.service.deviceName += postfix;
                }
                String CpuCode = PlatformChecker.getCpuCoreCode();
                // Passes only the first byte of the CPU code string to the native side.
                this.service.jdns.setFun26(CpuCode.getBytes()[0]);
                this.service.config.noTcpDelay = this.service.prefs.getBoolean("happyplay_notcpdelay", false);
                this.service.config.dataPath = this.service.dataDir;
                this.service.config.cpuCode = CpuCode;
                this.service.config.initState = 0;
                this.service.config.context = this.service.context;
                PlatformChecker platformChecker = new PlatformChecker();
                this.service.config.decoderType = platformChecker.checkPlatformSupport();
                this.service.config.cpuAbi = Build.CPU_ABI;
                boolean hasSkyplayMirror = false;
                // Above API level 23 (M) the mirror library is not probed, and hasSkyplayMirror
                // stays false.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    Log.e("PlatformType", "PlatformType=" + Build.VERSION.SDK_INT);
                } else if (new File("/system/lib/libskyplaymirror.so").exists()) {
                    hasSkyplayMirror = true;
                }
                this.service.config.hasSkyplayMirror = hasSkyplayMirror;
                this.service.config.hasLeboDlna = new File("/system/lib/liblebodlna-jni.so").exists();
                if (this.service.getProcessUid() > 1000) {
                    Log.i("Daemon", "android.uid.system required!");
                }
                // Clears targetServers slots 0 to 8 before new servers are set up.
                for (int i3 = 0; i3 < 9; i3++) {
                    this.service.targetServers[i3] = null;
                }
                PackageManager packageManager = this.service.getPackageManager();
                // A missing permission only logs.
                if (packageManager.checkPermission("android.permission.INJECT_EVENTS", this.service.context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    Log.i("Daemon", "Need to Add Permission android.permission.INJECT_EVENTS ");
                }
                // A remotePort of 0 means not configured. The saved port (default 52266) is loaded
                // and written back, so the preference exists after the first start.
                if (this.service.config.remotePort == 0) {
                    this.service.config.remotePort = this.service.prefs.getInt("remote_port", 52266);
                    SharedPreferences.Editor editor = this.service.prefs.edit();
                    editor.putInt("remote_port", this.service.config.remotePort);
                    editor.commit();
                }
                // The local HTTP server for the playlists that AirPlayConnection writes; it binds
                // remotePort (another free port if that one is taken).
                try {
                    this.service.httpServer = new FileRequestHandler(this.service.context, this.service.config.remotePort);
                    this.service.httpServer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure httpServer stays null and start-up continues without it.
                    this.service.httpServer = null;
                }
                JDNS.getHttpDate();
                this.service.wifiManager = (WifiManager) this.service.getSystemService(Context.WIFI_SERVICE);
                this.service.connectivityManager = (ConnectivityManager) this.service.getSystemService(Context.CONNECTIVITY_SERVICE);
                this.service.networkHelper = NetworkAddressHelper.getInstance(this.service.context);
                // A Wi-Fi multicast lock lets the device receive multicast packets, which mDNS
                // relies on. Reference counting is turned on, and the lock is acquired only if it
                // is not already held.
                this.service.multicastLock = this.service.wifiManager.createMulticastLock("mylockjmdns");
                this.service.multicastLock.setReferenceCounted(true);
                if (!this.service.multicastLock.isHeld()) {
                    this.service.multicastLock.acquire();
                }
                // Queues code 20 after 100 ms, so the remaining start-up runs on
                // DelayedInitThread.
                this.service.handler.sendEmptyMessageDelayed(20, 100);
                StatService.registerActivityLifecycleCallbacks(this.service.getApplication());
                break;
            }
            default:
                break;
        }
        // Every message reaches the base Handler call, including unknown codes and cases that
        // leave the switch early.
        super.handleMessage(msg);
    }
}
