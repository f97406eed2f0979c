/*
 * Keeps an AirPlay and DLNA receiver alive as a sticky Android service. onCreate queues message
 * 370 and then the receiver registration on the same handler, so registration always runs after
 * 370. Registration then re-polls every 100 ms until the RAOP port and device MAC exist. Network
 * broadcasts drive startServer and stopServer, which switch the mDNS, DLNA and LeLink parts
 * through broadcasts and service starts guarded by the running flags. onDestroy tears everything
 * down: receivers, handler queues, the timer, mDNS registrations, services, the HTTP server and
 * the multicast lock.
 */
package com.hpplay.happyplay;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;

import com.apple.dnssd.DNSSDEmbedded;
import com.apple.dnssd.TXTRecord;
import com.hpplay.dlna.dlnaRender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The daemon: the Android Service that AllCast.startDaemonService() starts. It runs the embedded
 * mDNS daemon and publishes the AirPlay/RAOP services, watches the network, and starts and stops
 * mainServer, dlnaRender and LeLinkService. Its work is done by DaemonMessageHandler (messages
 * 20-44, 370), DaemonReceiver, NetworkAndCommandReceiver and the threads they start.
 */
public class daemonService extends Service {
    static final Object instanceLock = new Object();

    Context context;
    /**
     * The process-wide session singleton. publishServices reads the ports, TXT records, MAC and
     * custom service slots from it.
     */
    AirPlaySession config;
    SharedPreferences prefs;
    DaemonMessageHandler handler;
    DaemonWatchdogHandler watchdogHandler;
    JDNS jdns;
    NetworkAddressHelper networkHelper;
    WifiManager wifiManager;
    ConnectivityManager connectivityManager;
    WifiManager.MulticastLock multicastLock;
    /** The local HTTP server (started by message 370). */
    FileRequestHandler httpServer;
    private DaemonReceiver daemonReceiver;
    private NetworkAndCommandReceiver networkAndCommandReceiver;
    private PackageInstallReceiver packageInstallReceiver;

    String deviceName = "";
    String dataDir;
    String apkType = "";
    /** The default licence file that RESET_MDNSD writes (512 bytes). */
    byte[] licenseData = new byte[512];
    /** The id the native library answers (getFun1). */
    int nativeInfo;

    // mDNS: the AirPlay and RAOP registrations, and the ten custom slots of AllCast.publishService
    MdnsRegistrationListener primaryServer;
    MdnsRegistrationListener secondaryServer;
    MdnsRegistrationListener tertiaryServer;
    /**
     * Indexed like config.services and config.slotFlags. After stopMdns an entry stays in place;
     * only its record's ready flag is reset.
     */
    MdnsRegistrationListener[] targetServers = new MdnsRegistrationListener[10];
    boolean mdnsRunning = false;
    boolean mdnsPublished = false;
    boolean restartMdns = false;

    // network state
    boolean networkConnected = false;
    boolean networkSuspended = false;
    boolean wifiEnabled = false;
    boolean wifiReady = false;
    boolean ethernetReady = false;
    boolean apMode = false;
    boolean apConnected = false;
    boolean softApEnabled = false;
    long[] ethernetUpTimes = new long[3];
    long[] ethernetDownTimes = new long[3];

    // what runs
    boolean serverRunning = false;
    boolean mirrorServerRunning = false;
    boolean dlnaRunning = false;
    boolean leLinkRunning = false;

    // start-up, licence and features
    boolean serverConnecting = false;
    boolean relicensing = false;
    boolean loadingFeatures = false;
    boolean startupDone = false;
    boolean keyFileMissing = false;
    int retryCount = 0;
    boolean waiting = false;
    boolean otherSdkRunning = false;
    boolean statusFlag = false;
    Thread checkThread;
    boolean checkThreadStarted = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();
        this.config = AirPlaySession.getInstance();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Statistics are set up before any handler exists, using the install channel from the
        // manifest meta-data and the session's device and user ids.
        StatReporter.getInstance().init(this.context, getChannelValue("InstallChannel"), this.config.deviceId, this.config.userId);
        this.handler = new DaemonMessageHandler(this);
        this.watchdogHandler = new DaemonWatchdogHandler(this);
        // Message 370 is queued ahead of the registration runnable on the same looper, so the
        // runnable always sees what 370 left behind.
        this.handler.sendEmptyMessage(370);
        this.handler.post(this.receiverRegistration);
        // The watchdog gets its first message two seconds after creation, independently of the
        // main handler.
        this.watchdogHandler.sendEmptyMessageDelayed(6, 2000);
    }

    private final Runnable receiverRegistration = new Runnable() {
        @Override
        public void run() {
            registerReceivers();
        }
    };

    /**
     * Runs after message 370: the receivers need what 370 sets up, and the StopDaemon broadcasts
     * that 370 sends to the other SDK daemons must not reach this one. When 370 gave up (no
     * native library, another SDK app running) nothing is registered. The network and START
     * broadcasts publish the ports and MAC that the delayed init (message 20) loads, so the
     * receivers also wait for those.
     */
    private void registerReceivers() {
        // A null networkHelper means 370 gave up. Registration is then abandoned for good, and
        // onDestroy finds daemonReceiver null and skips unregistering.
        if (this.networkHelper == null) {
            return;
        }
        // Reposts itself every 100 ms with no retry limit. For example, a first pass with raopPort
        // 0 simply reposts. Any repost still pending is dropped by onDestroy's
        // removeCallbacksAndMessages.
        if (this.config.raopPort == 0 || this.prefs.getString("device_mac", "").equals("")) {
            this.handler.postDelayed(this.receiverRegistration, 100);
            return;
        }
        this.daemonReceiver = new DaemonReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.hpplay.happyplay.daemonQuery");
        filter.addAction("com.hpplaysdk.happyplay.StopDaemon");
        filter.addAction("com.hpplayprivatesdk.happyplay.StopDaemon");
        filter.addAction("com.hpplay.happyplay.daemonStatus");
        register(this.daemonReceiver, filter);

        this.networkAndCommandReceiver = new NetworkAndCommandReceiver(this);
        String pkg = getPackageName();
        filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.hpplaysdk.happyplay.aw.REQEUST_STATUS");
        // The START and STOP actions are prefixed with the package name, so each host app hears
        // only its own. startServer and stopServer send exactly these concatenated strings.
        filter.addAction(pkg + "com.hpplaysdk.jmdns.START");
        filter.addAction(pkg + "com.hpplaysdk.jmdns.STOP");
        filter.addAction("com.hpplaysdk.happyplay.DLNA_RENDER_START");
        filter.addAction("com.hpplaysdk.happyplay.DLNA_RENDER_STOP");
        filter.addAction("com.hpplaysdk.RESTART_BONJOUR");
        filter.addAction("com.hpplaysdk.devicename.CHANGED");
        filter.addAction("com.hpplaysdk.jmdns.REPUBLSH");
        filter.addAction("com.hpplaysdk.jmdns.REOVE");
        filter.addAction("com.hpplaysdk.SYNC_TO_DEVICE");
        filter.addAction("com.hpplaysdk.SHOW_GDINFO");
        filter.addAction("com.hpplaysdk.RESET_MDNSD");
        filter.addAction("com.hpplaysdk.CHECK_FEATURES");
        filter.addAction("com.hpplay.happyplay.usedebug");
        filter.addAction("com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE");
        filter.addAction("com.hpplaysdk.happyplay.MIRROR_STOP");
        filter.addAction("com.hpplay.complete_start");
        filter.addAction("com.hpplay.game_start");
        filter.addAction(pkg);
        filter.addAction("com.hpplaysdk.happyplay.aw.DOWN_APK");
        filter.addAction("com.hpplaysdk.happyplay.aw.CHECK_DOWN_COMPLETEAPK");
        register(this.networkAndCommandReceiver, filter);
        // Package add and remove broadcasts carry a package: URI. They therefore need their own
        // filter with that data scheme, because an action-only filter does not match intents that
        // have data.
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        register(this.networkAndCommandReceiver, filter);

        // PACKAGE_ADDED thus reaches two receivers: networkAndCommandReceiver through the filter
        // above, and this one.
        this.packageInstallReceiver = new PackageInstallReceiver(this);
        filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        register(this.packageInstallReceiver, filter);
    }

    /**
     * The three-argument overload with an export flag exists only from API 33. Older releases use
     * the plain call, where dynamically registered receivers are exported by default.
     */
    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        // Other apps (the companion packages) send some of these actions too.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent itself is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Threads still running see this and schedule nothing more.
        this.serverConnecting = true;
        // The three receivers are created in one uninterrupted run of registerReceivers, so they
        // exist together, and one null check covers all three unregister calls.
        if (this.daemonReceiver != null) {
            unregisterReceiver(this.daemonReceiver);
            unregisterReceiver(this.networkAndCommandReceiver);
            unregisterReceiver(this.packageInstallReceiver);
        }
        // Drops queued messages and pending registration reposts, so none of them runs against a
        // service that is being torn down.
        this.handler.removeCallbacksAndMessages(null);
        this.watchdogHandler.removeCallbacksAndMessages(null);
        this.restartMdns = false;
        stopUpdateTasks();
        stopMdns();
        stopServices();
        if (this.httpServer != null) {
            this.httpServer.stop();
        }
        // The isHeld check keeps release from being called on a lock that was never acquired or
        // was already released.
        if (this.multicastLock != null && this.multicastLock.isHeld()) {
            this.multicastLock.release();
        }
        super.onDestroy();
    }

    /** Directories the daemon and the servers write to (the licence file, the photo cache). */
    void initEnvironment() {
        this.dataDir = getFilesDir().getAbsolutePath();
        // mkdirs returns false without throwing when the directory already exists, so repeated
        // calls are harmless.
        new File(this.dataDir, "cache").mkdirs();
    }

    int getProcessUid() {
        return Process.myUid();
    }

    /**
     * Registers the AirPlay and RAOP services with the TXT records the host set
     * (AllCast.setAirPlayTXTRecord/setRAOPTXTRecord), and the custom services of the enabled slots.
     * Called by the mDNS listeners once the daemon runs; with publish off nothing is registered.
     */
    void publishServices(boolean publish) {
        if (!publish) {
            Logger.info("Daemon", "Publish Service Disabled");
            return;
        }
        // A name already set, for example by updateDeviceInfo, is kept. Only an empty one falls
        // back to the custom-name preference and then to the session default.
        if (this.deviceName == null || this.deviceName.equals("")) {
            this.deviceName = this.prefs.getString("happyplay_name_custom", this.config.defaultName);
        }
        // The AirPlay service is advertised on config.airPlayPort, with the host's TXT bytes
        // trimmed by txtRecord.
        this.primaryServer = new MdnsRegistrationListener(this, txtRecord(this.config.airPlayTxtRecord, this.config.airPlayTxtRecordLength),
                this.deviceName, "_airplay._tcp", "", null, this.config.airPlayPort);
        // RAOP names are "<MAC without colons>@<device name>" (the AirTunes naming rule).
        String mac = this.config.deviceMac == null ? "" : this.config.deviceMac.replace(":", "").toUpperCase();
        // For example, MAC "aa:bb:cc:dd:ee:ff" and name "TV" give "AABBCCDDEEFF@TV"; a null MAC
        // gives "@TV".
        this.secondaryServer = new MdnsRegistrationListener(this, txtRecord(this.config.raopTxtRecord, this.config.raopTxtRecordLength),
                mac + "@" + this.deviceName, "_raop._tcp", "", null, this.config.raopPort);
        for (int i = 0; i < 10; i++) {
            ServiceRecord record = this.config.services[i];
            // A slot is registered only when it is enabled, filled and not yet ready. Setting
            // ready keeps a second publish from registering it twice, and stopMdns clears the mark
            // again.
            if (this.config.slotFlags[i] && record != null && !record.ready) {
                this.targetServers[i] = new MdnsRegistrationListener(this, new TXTRecord(record.data),
                        record.name, record.type, "", record.host, record.port);
                record.ready = true;
            }
        }
    }

    /**
     * Trims the stored TXT bytes to the declared length. The length is a short, so & 0xFFFF reads
     * it as unsigned: a stored -1 becomes 65535 and is then capped at data.length. The copy
     * therefore never runs past the array, and null data gives an empty record.
     */
    private static TXTRecord txtRecord(byte[] data, short length) {
        if (data == null) {
            return new TXTRecord(new byte[0]);
        }
        return new TXTRecord(Arrays.copyOf(data, Math.max(0, Math.min(length & 0xFFFF, data.length))));
    }

    /** Withdraws every registration and stops the mDNS daemon (also one still starting). */
    private void stopMdns() {
        if (this.primaryServer != null) {
            this.primaryServer.stop();
        }
        if (this.secondaryServer != null) {
            this.secondaryServer.stop();
        }
        for (int i = 0; i < 10; i++) {
            if (this.targetServers[i] != null) {
                this.targetServers[i].stop();
                if (this.config.services[i] != null) {
                    this.config.services[i].ready = false;
                }
            }
        }
        DNSSDEmbedded.exit();
    }

    /**
     * The network is up: starts what the host's switches allow (AllCast.setAirPlaySwitch,
     * setDMRSwitch, setLeLinkSwitch; all on until set off) and the mDNS daemon with them.
     */
    void startServer() {
        Logger.info("Daemon", "Start Server");
        // serverRunning is set before anything is started, so onNetworkReady and
        // startClientBonjour do not start a second time while this runs.
        this.serverRunning = true;
        if (this.prefs.getBoolean("happyplay_is_enable_airplay", true)) {
            // AirPlay and DLNA start as broadcasts that networkAndCommandReceiver is registered
            // for, so they take effect only once registerReceivers has finished.
            sendBroadcast(new Intent(getPackageName() + "com.hpplaysdk.jmdns.START"));
        }
        if (this.prefs.getBoolean("happyplay_is_enable_dlna", true)) {
            sendBroadcast(new Intent("com.hpplaysdk.happyplay.DLNA_RENDER_START"));
        }
        // LeLink is started directly as a service. leLinkRunning keeps repeated startServer calls
        // from starting it again.
        if (this.prefs.getBoolean("happyplay_is_enable_lelink", true) && !this.leLinkRunning) {
            this.leLinkRunning = true;
            startService(new Intent().setClass(this.context, com.hpplay.lelink.LeLinkService.class));
        }
        // Each call starts the two fetch threads again; only the clean-up timer is guarded against
        // duplicates.
        startUpdateTasks();
    }

    /** The network is gone: the servers and mDNS go down until startServer. */
    void stopServer() {
        Logger.info("Daemon", "Stop Server");
        this.serverRunning = false;
        // Both STOP broadcasts go out whatever the switches say, so a part whose switch was turned
        // off after startServer is still stopped.
        sendBroadcast(new Intent(getPackageName() + "com.hpplaysdk.jmdns.STOP"));
        sendBroadcast(new Intent("com.hpplaysdk.happyplay.DLNA_RENDER_STOP"));
        if (this.leLinkRunning) {
            this.leLinkRunning = false;
            stopService(new Intent().setClass(this.context, com.hpplay.lelink.LeLinkService.class));
        }
    }

    /** Stops what the daemon started, directly (its receivers are gone by then). */
    private void stopServices() {
        // Each flag is cleared before its stopService call, so a repeated call stops nothing
        // twice.
        if (this.mirrorServerRunning) {
            this.mirrorServerRunning = false;
            stopService(new Intent().setClass(this.context, mainServer.class));
        }
        if (this.dlnaRunning) {
            this.dlnaRunning = false;
            stopService(new Intent().setClass(this.context, dlnaRender.class));
        }
        if (this.leLinkRunning) {
            this.leLinkRunning = false;
            stopService(new Intent().setClass(this.context, com.hpplay.lelink.LeLinkService.class));
        }
        this.serverRunning = false;
    }

    /** Messages 21/22: the polled network (AP or Wi-Fi) is connected. */
    void onNetworkReady() {
        // apConnected is true only when the helper reports exactly "AP". Calling equals on the
        // literal tolerates a null type.
        this.apConnected = "AP".equals(this.networkHelper.getNetworkType());
        if (!this.serverRunning) {
            startServer();
        }
    }

    void updateNetworkInfo() {
        if (this.networkHelper != null) {
            this.networkHelper.refreshNetworkState();
        }
    }

    void updateDeviceInfo() {
        // Unlike publishServices, this always overwrites deviceName, so a changed custom name is
        // used at the next publish.
        this.deviceName = this.prefs.getString("happyplay_name_custom", this.config.defaultName);
    }

    /** A new licence file was written: the native library reads it again. */
    void onLicenseUpdated(boolean updated) {
        // Nothing happens when updated is false or the native wrapper was never created. Otherwise
        // the fresh id goes into both nativeInfo and config.authorizationId.
        if (updated && this.jdns != null) {
            this.jdns.IsHappyPlay(null);
            this.nativeInfo = this.jdns.getFun1();
            this.config.authorizationId = this.nativeInfo;
        }
    }

    /** The licensed feature bits of the given part ("main", "sub"), from the native library. */
    native int loadFeature(String part, String key);

    /** The companion app's AirPlay service runs: it serves, this daemon steps aside. */
    void onExternalAirPlayRunning() {
        // stopSelf leads to onDestroy, which removes receivers, mDNS registrations and services as
        // in any other shutdown.
        stopSelf();
    }

    boolean isPackageInstalled(String packageName) {
        return mainServer.isPackageInstalled(this, packageName);
    }

    static boolean isServiceRunning(Context context, String className) {
        return SdkServiceForRestart.isServiceRunning(context, className);
    }

    boolean isProcessRunning(String processName) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null, which counts as not running. Names must match
        // exactly.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- start-up threads (DelayedInitThread, ServerConnectThread, RelicenseThread) ----

    /** The licence is in place: the daemon starts what the switches allow. */
    static void startClientBonjour(daemonService service) {
        // Starts only while stopped and only with the network flag set. If the network is down,
        // onNetworkReady starts the server later.
        if (!service.serverRunning && service.networkConnected) {
            service.startServer();
        }
    }

    /** An active network is there. */
    static boolean hasNetwork(daemonService service) {
        // getActiveNetworkInfo is null when there is no default network, which counts as no
        // network.
        NetworkInfo info = service.connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** MAC of the Ethernet interface, "" when there is none. */
    static String getNetworkMac(daemonService service) {
        return DeviceUtil.readFirstLine("/sys/class/net/eth0/address");
    }

    /** Default gateway of the interface from the kernel routing table, or null. */
    static String getGatewayAddress(String iface) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/route"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                // Iface Destination Gateway ...; the default route has destination 0
                if (f.length > 2 && f[0].equals(iface) && f[1].equals("00000000")) {
                    long g = Long.parseLong(f[2], 16);
                    return (g & 0xFF) + "." + ((g >> 8) & 0xFF) + "." + ((g >> 16) & 0xFF) + "." + ((g >> 24) & 0xFF);
                }
            }
        } catch (IOException | NumberFormatException e) {
        }
        return null;
    }

    /** MAC of a neighbour from the kernel ARP table, or null. */
    static String lookupMacAddress(String ip) {
        if (ip == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                // The fourth whitespace-separated field of /proc/net/arp is the hardware address.
                // The first row whose IP matches and whose address has six colon-separated pairs
                // is returned.
                if (f.length > 3 && f[0].equals(ip) && f[3].matches("..:..:..:..:..:..")) {
                    return f[3];
                }
            }
        } catch (IOException e) {
        }
        return null;
    }

    /** A Wi-Fi configuration; type 1 open, 2 WEP, 3 WPA-PSK. */
    WifiConfiguration createWifiConfiguration(WifiManager manager, String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // SSID and keys are wrapped in double quotes because WifiConfiguration reads quoted values
        // as ASCII text and unquoted ones as hex. Any type other than 1, 2 or 3 leaves key
        // management unset.
        config.SSID = "\"" + ssid + "\"";
        if (type == 1) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == 2) {
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            // WEP allows both open and shared-key authentication, so the network can associate in
            // either mode.
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == 3) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    // ---- downloads, prompts, statistics ----
    // The prompt and progress dialogs (DaemonHandler messages 0-5) and the update checks that
    // NetworkAndCommandReceiver runs on CHECK_MINI_APK_ENABLE / CHECK_DOWN_COMPLETEAPK.
    DaemonHandler downloadHandler = new DaemonHandler(this);
    Runnable miniApkCheckTask = new ChannelSwitchTask(this);
    Runnable completeApkCheckTask = new DownloadCheckTask(this);
    // The prompt is shown from the service itself (CustomDialog is a TYPE_SYSTEM_ALERT window).
    android.content.Context dialogContext = this;
    android.app.Dialog dialog = null;
    android.app.Dialog progressDialog = null;
    android.widget.ProgressBar progressBar = null;
    android.widget.TextView progressText = null;
    String progressLabel = "正在下载：";
    /**
     * These are static so that the static getProgressInfo can format them. Every download resets
     * and then shares the same pair.
     */
    static long downloadedBytes = 0L;
    static long totalBytes = 0L;
    static boolean confirmClicked = false;
    boolean checkingDownload = false;
    boolean downloadConfirmed = false;
    boolean updatePending = false;
    boolean downloadComplete = false;
    boolean downloadCancelled = false;
    boolean keepApkFiles = false;
    String channelUrl = "";
    String downloadUrl = "";
    String currentDownloadFile = "";
    String requestUrl = "";
    String statInfo = "";
    String pendingPackage = "";
    long tickCount = 0L;
    // Browses our own AirPlay service; ApkCleanupTask restarts the service when it is gone.
    private MdnsManager serviceMonitor = new MdnsManager(this);

    MdnsManager getServiceMonitor() {
        return this.serviceMonitor;
    }

    private java.util.Timer cleanupTimer = null;

    /** The network is up (startServer): the ad and channel configuration, and the clean-up timer. */
    void startUpdateTasks() {
        // Both fetchers run on new threads every time this is called.
        new Thread(new AdConfigFetcher(this)).start();
        new Thread(new ChannelSwitchFetcher(this)).start();
        // The timer is created once per run. It uses a daemon thread, and its task first runs
        // after 60 s and then every 60 s.
        if (this.cleanupTimer == null) {
            this.cleanupTimer = new java.util.Timer(true);
            this.cleanupTimer.schedule(new ApkCleanupTask(this), 60000L, 60000L);
        }
    }

    void stopUpdateTasks() {
        if (this.cleanupTimer != null) {
            this.cleanupTimer.cancel();
            // A cancelled Timer cannot be scheduled again, so the field is nulled and the next
            // startUpdateTasks builds a new one.
            this.cleanupTimer = null;
        }
    }

    /**
     * Downloads url into the files dir on the calling thread, showing the progress dialog; message
     * 3 then installs it, message 2 reports a failure or a cancel.
     */
    void startDownload(String url) {
        // The file name is everything after the last '/'; for example, a URL ending in
        // ".../pkg/app.apk" gives "app.apk".
        String name = url.substring(url.lastIndexOf('/') + 1);
        java.io.File file = new java.io.File(getFilesDir(), name);
        this.currentDownloadFile = file.getAbsolutePath();
        // The counters are reset before the dialog is posted, so the first progress text shows
        // zero.
        downloadedBytes = 0L;
        totalBytes = 0L;
        this.downloadCancelled = false;
        // The dialog is built on the handler's thread, because this method blocks its own thread
        // until the download ends.
        this.downloadHandler.post(this::showProgressDialog);
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // getContentLength is -1 when the server sends no length. Then totalBytes > 0 fails
            // and no progress messages are sent.
            totalBytes = connection.getContentLength();
            java.io.InputStream in = connection.getInputStream();
            java.io.FileOutputStream out = new java.io.FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int percent = -1;
            int count;
            // The cancel flag is checked before every read, so a cancel takes effect after the
            // chunk that is currently being read.
            while (!this.downloadCancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                downloadedBytes += count;
                // Messages go out only when the whole percentage changes. For example, with
                // totalBytes 1,000,000: percent starts at -1, so the first 8192-byte chunk sends
                // 0%, and 16384 bytes send 1%. That makes about 100 updates instead of one per
                // chunk.
                if (totalBytes > 0 && (int) (100 * downloadedBytes / totalBytes) != percent) {
                    percent = (int) (100 * downloadedBytes / totalBytes);
                    this.downloadHandler.sendEmptyMessage(4);
                    this.downloadHandler.sendEmptyMessage(0);
                }
            }
            out.close();
            in.close();
            connection.disconnect();
            // A cancel removes the partial file and is reported the same way as a failure.
            if (this.downloadCancelled) {
                file.delete();
                this.downloadHandler.sendEmptyMessage(2);
                return;
            }
            // The installer reads the file from outside this app.
            file.setReadable(true, false);
            this.downloadHandler.sendEmptyMessage(3);
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            this.downloadHandler.sendEmptyMessage(2);
        }
    }

    private void showProgressDialog() {
        try {
            android.widget.LinearLayout layout = new android.widget.LinearLayout(this.dialogContext);
            layout.setOrientation(android.widget.LinearLayout.VERTICAL);
            this.progressText = new android.widget.TextView(this.dialogContext);
            this.progressText.setText(this.progressLabel);
            // The horizontal style gives a determinate bar; its range of 0 to 100 matches the
            // percentage the download loop computes.
            this.progressBar = new android.widget.ProgressBar(this.dialogContext, null, android.R.attr.progressBarStyleHorizontal);
            this.progressBar.setMax(100);
            layout.addView(this.progressText);
            layout.addView(this.progressBar);
            android.app.Dialog progress = new android.app.Dialog(this.dialogContext);
            // TYPE_SYSTEM_ALERT lets the service show a window without an activity. If show
            // throws, the catch clears both dialog fields, so nothing treats the dialog as open.
            progress.getWindow().setType(android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            progress.setContentView(layout);
            progress.setOnCancelListener(new DialogCancelListener(this));
            this.progressDialog = progress;
            this.dialog = progress;
            progress.show();
        } catch (Exception e) {
            e.printStackTrace();
            this.progressDialog = null;
            this.dialog = null;
        }
    }

    static String getProgressInfo() {
        // Shows both counters in MiB with two decimals; for example, 1572864 of 10485760 bytes
        // gives "1.50M/10.00M".
        return String.format("%.2fM/%.2fM", downloadedBytes / 1048576.0F, totalBytes / 1048576.0F);
    }

    /** Back on the progress dialog: stops the download loop. */
    void handleDialogCancel(boolean cancelled) {
        this.dialog = null;
        // Passing false drops the dialog reference without stopping the download. The loop in
        // startDownload reads the flag on the downloading thread.
        this.downloadCancelled = cancelled;
    }

    /**
     * Installs the downloaded APK: silently through the shell when that works, otherwise through
     * the system installer (as mainServer.installApk does).
     */
    void onDownloadComplete() {
        this.dialog = null;
        java.io.File apkFile = new java.io.File(this.currentDownloadFile);
        // Any non-zero shell result falls back to the installer activity. FLAG_ACTIVITY_NEW_TASK
        // is needed to start an activity from a Service context.
        if (mainServer.runShellInstall(this.currentDownloadFile) != 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(android.net.Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    /** File names (not paths) in dir that end with "." + ext. */
    java.util.ArrayList<String> listFilesWithExtension(String dir, String ext) {
        java.util.ArrayList<String> names = new java.util.ArrayList<String>();
        // listFiles returns null for a missing or unreadable directory, which gives an empty list.
        java.io.File[] files = new java.io.File(dir).listFiles();
        if (files != null) {
            for (java.io.File f : files) {
                // Subdirectories are skipped and the match is case-sensitive, so ext "apk" does
                // not match "X.APK".
                if (f.isFile() && f.getName().endsWith("." + ext)) {
                    names.add(f.getName());
                }
            }
        }
        return names;
    }

    /** Application meta-data value (e.g. InstallChannel), "allcast" when absent. */
    String getChannelValue(String metaKey) {
        return mainServer.getMetaDataChannel(this, metaKey);
    }
}
