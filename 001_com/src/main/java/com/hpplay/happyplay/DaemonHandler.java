/*
 * Runs the daemon service's life cycle as messages on the service's handler, with the cases
 * sharing state through the fields of one daemonService. Message 370 does the one-time setup:
 * native controller, config, device name, the TXT entries for the remote channel, and the Wi-Fi
 * and multicast objects. It ends by posting 20, which starts StartupThread. Other codes poll by
 * reposting themselves every 2 s, for the network (21, 22) or for mounted storage (23). Others
 * start or tear down mDNS (37, 39, 24) or hand slow work to worker threads. Codes that use
 * serviceHelper or config depend on 370 having set them first.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.apple.dnssd.DNSSDEmbedded;
import com.hpplay.platform.PlatformInfo;
import com.hpplay.remote.UDPRemote;
import com.tencent.stat.StatService;

import java.util.Properties;

final class DaemonHandler extends Handler {
	/**
	 * FeatureThread reaches the service's fields through this reference.
	 */
	daemonService service;

	DaemonHandler(daemonService parent) {
		this.service = parent;
	}

	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 20:
			// Reloads deviceName from the custom-name preference, with the config's protocol name
			// as the default; unlike 370, this case adds no "(id)" suffix.
			AppLog.b("Daemon", "DELAY INIT ...");
			this.service.deviceName = this.service.prefs.getString(
					"happyplay_name_custom",
					this.service.config.protocolName);
			new StartupThread(this).start();

			break;
		// serviceHelper is set only in case 370, so this poll needs 370 to have run first; it
		// reposts itself every 2 s while c() is false.
		case 21:
			this.service.serviceHelper.a();
			if (!this.service.serviceHelper.c()) {
				this.service.handler.sendEmptyMessageDelayed(21, 2000L);
				break;
			}
			// Only an "AP" result with no server running goes on; any other result ends the
			// polling without a retry.
			if ((!this.service.serviceHelper.b().equals("AP"))
					|| (this.service.serverRunning)) {
				break;
			}
			AppLog.b("Daemon", "[AP] connected");
			this.service.wifiConnected = true;
			daemonService.onNetworkConnected(this.service);
			// flagR is true for an AP connection, and case 22 sets it false for WIFI.
			this.service.flagR = true;
			break;
		case 22:
			this.service.serviceHelper.a();
			if (!this.service.serviceHelper.c()) {
				this.service.handler.sendEmptyMessageDelayed(22, 2000L);
				break;
			}
			// Same as case 21, but it accepts only a "WIFI" result.
			if ((!this.service.serviceHelper.b().equals("WIFI"))
					|| (this.service.serverRunning)) {
				break;
			}
			this.service.wifiConnected = true;
			daemonService.onNetworkConnected(this.service);
			this.service.flagR = false;
			break;
		case 28:
			this.service.flagA = false;
			break;
		case 27:
			this.service.stopSelf();
			break;
		case 37:
			// Init is skipped while mdnsActive is set; clearing the listeners first drops those
			// left from an earlier start before DaemonMdnsListener is added.
			if (this.service.mdnsActive) {
				AppLog.b("Daemon", "MDNSD Is Started");
				break;
			}
			DNSSDEmbedded.listeners.clear();
			DNSSDEmbedded.init(new DaemonMdnsListener(this));
			break;
		case 39:
			if (!this.service.mdnsActive) {
				AppLog.b("Daemon", "MDNSD Is Stopped");
				break;
			}
			// Unlike case 24, this path clears mdnsStopping and first broadcasts mdns_close with
			// the device name under "SN".
			this.service.mdnsStopping = false;
			Intent localIntent = new Intent();
			localIntent.setAction("com.hpplaysdk.happyplay.aw.mdns_close");
			Bundle localBundle = new Bundle();
			this.service.serviceController.getFun1();
			localBundle.putString("SN", this.service.deviceName);
			localIntent.putExtras(localBundle);
			this.service.sendBroadcast(localIntent);
			// mdnsActive is checked again after the broadcast. Then a() is called on the airplay
			// and raop services and on each of the 10 custom services that exists and has its
			// channelMask entry set, before DNSSDEmbedded.exit().
			if (!this.service.mdnsActive) {
				break;
			}
			if (this.service.airplayService != null)
				this.service.airplayService.a();
			if (this.service.raopService != null)
				this.service.raopService.a();
			for (int i = 0; i < 10; i++) {
				if ((!this.service.config.channelMask[i])
						|| (this.service.customServices[i] == null))
					continue;
				this.service.customServices[i].a();
			}
			DNSSDEmbedded.exit();
			break;
		case 24:
			// Same teardown as case 39, but without the broadcast or the active check, and
			// mdnsStopping is set to true.
			this.service.mdnsStopping = true;
			if (this.service.airplayService != null)
				this.service.airplayService.a();
			if (this.service.raopService != null)
				this.service.raopService.a();
			for (int i = 0; i < 10; i++) {
				if ((!this.service.config.channelMask[i])
						|| (this.service.customServices[i] == null))
					continue;
				this.service.customServices[i].a();
			}
			DNSSDEmbedded.exit();
			break;
		case 40:
			AppLog.b("Daemon", "Relicensing...");
			// UuidResetThread starts only when flagQ is false.
			if (!this.service.flagQ) {
				new UuidResetThread(this).start();
				break;
			}
			break;
		case 370:
			// When flagP is set, the service stops before any setup.
			if (this.service.flagP) {
				this.service.stopSelf();
				AppLog.b("Daemon",
						"Another App With The SDk Is Running, Skipped");
				break;
			}
			// Setup order matters: the controller must load before its native calls, and config
			// must be in place before the device name and channel entries read it.
			daemonService.prepareRuntime(this.service);
			this.service.serviceController = JDNS
					.getInstance(this.service.appContext);
			// A null controller, or an UnsatisfiedLinkError from its first native call, both
			// broadcast NOT_SUPPORT and stop the service.
			if (this.service.serviceController == null) {
				Intent localIntent1 = new Intent(
						"com.hpplaysdk.happyplay.NOT_SUPPORT");
				this.service.sendBroadcast(localIntent1);
				this.service.stopSelf();
				AppLog.b("Daemon",
						"Load so file failed, Not support device...");
				break;
			}
			try {
				this.service.serviceId = this.service.serviceController
						.getFun1();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
				Intent localIntent2 = new Intent(
						"com.hpplaysdk.happyplay.NOT_SUPPORT");
				this.service.sendBroadcast(localIntent2);
				this.service.stopSelf();
				AppLog.b("Daemon", "Not Support Device...");
				break;
			}
			String s = PlatformInfo.getCpuCoreCode();
			// Only the first byte of the CPU core code is passed to setFun26; the full string goes
			// to config and to the stats event.
			byte b = s.getBytes()[0];
			this.service.serviceController.setFun26(b);
			// From here on, config is the PlayerState singleton; the later reads of protocolName,
			// channelMask and cpuEntries all use it.
			this.service.config = PlayerState.getInstance();
			this.service.config.filesDir = this.service.filesDir;
			this.service.config.cpuCode = s;
			this.service.config.httpPort = 0;
			this.service.config.appContext = this.service.appContext;
			PlatformInfo platformInfo = new PlatformInfo();
			this.service.config.platformLevel = platformInfo
					.getPlatformLevel();
			this.service.config.cpuAbi = Build.CPU_ABI;
			// A count above 1000 stops the service.
			if (this.service.countCpuCores() > 1000) {
				this.service.stopSelf();
				AppLog.b("Daemon", "android.uid.system required!");
				break;
			}
			// Clears channels 0 to 8; channel 9 is filled below with the remote entry.
			for (int i = 0; i < 9; i++) {
				this.service.customServices[i] = null;
			}
			this.service.deviceName = this.service.prefs.getString(
					"happyplay_name_custom",
					this.service.config.protocolName);
			if (this.service.getPackageManager().checkPermission(
					"android.permission.INJECT_EVENTS",
					this.service.appContext.getPackageName())
					!= PackageManager.PERMISSION_GRANTED) {
				this.service.stopSelf();
				AppLog.b("Daemon",
						"Need to Add Permission android.permission.INJECT_EVENTS ");
				break;
			}
			// The suffix comes from the device_init_id preference, or 888 when it is unset, giving
			// "(888)".
			int uuidValue = this.service.prefs.getInt("device_init_id",
					888);
			String uuidSuffix = "(" + uuidValue + ")";
			this.service.deviceName = this.service.prefs.getString(
					"happyplay_name_custom",
					this.service.config.protocolName);
			int prefIndex = this.service.prefs.getInt(
					"happyplay_name_preference_index", 0);
			// prefIndex % 1920 followed by % 16 equals prefIndex % 16 for non-negative indexes,
			// since 1920 is a multiple of 16. Results 6 to 15, and negative results, become 0.
			// Example: index 21 gives 5, so no suffix is added; index 22 gives 6, which is reset
			// to 0, so the suffix is added.
			int nameVariant = prefIndex % (5 * 16 * 24);
			nameVariant %= 16;
			if (nameVariant > 5 | nameVariant < 0) {
				nameVariant = 0;
			}
			// Every name variant except 5 carries the device id suffix
			if (nameVariant != 5) {
				this.service.deviceName = this.service.deviceName + uuidSuffix;
			}
			this.service.remote = new UDPRemote();
			this.service.counter = 0;
			// Each appendTxtRecord call takes the current counter and returns the value passed to
			// the next call, so the entries depend on this order and on counter starting at 0.
			this.service.counter = daemonService.appendTxtRecord(
					this.service, this.service.receiveBuffer, "port=",
					this.service.remote.getPort() + "",
					this.service.counter);
			this.service.counter = daemonService.appendTxtRecord(
					this.service, this.service.receiveBuffer, "version=",
					"1.1", this.service.counter);
			DisplayMetrics displayMetrics = this.service.appContext
					.getResources().getDisplayMetrics();
			this.service.counter = daemonService.appendTxtRecord(
					this.service, this.service.receiveBuffer, "w=",
					displayMetrics.widthPixels + "", this.service.counter);
			this.service.counter = daemonService.appendTxtRecord(
					this.service, this.service.receiveBuffer, "h=",
					displayMetrics.heightPixels + "",
					this.service.counter);
			this.service.counter = daemonService.appendTxtRecord(
					this.service, this.service.receiveBuffer, "raop=",
					this.service.config.discoveryPort + "",
					this.service.counter);
			// raop= carries config.discoveryPort, and airplay= carries config.scanInterval.
			this.service.counter = daemonService.appendTxtRecord(
					this.service, this.service.receiveBuffer, "airplay=",
					this.service.config.scanInterval + "",
					this.service.counter);
			// Entry 9 describes the remote channel: type _leboremote._tcp, the device name, the
			// UDP remote's port and the TXT buffer. channelMask[9] turns the channel on.
			DeviceInfo remoteDevice = new DeviceInfo();
			remoteDevice.name = "local.";
			remoteDevice.type = "_leboremote._tcp";
			remoteDevice.value = this.service.deviceName;
			// The cast to short makes ports above 32767 negative; for example, 49152 becomes
			// -16384.
			remoteDevice.port = ((short) this.service.remote.getPort());
			int txtLen = this.service.counter;
			remoteDevice.data = this.service.receiveBuffer;
			this.service.config.cpuEntries[9] = remoteDevice;
			this.service.config.channelMask[9] = true;
			// If FileRequestHandler fails, eventPoller is left null and setup continues.
			try {
				this.service.eventPoller = new FileRequestHandler(
						this.service);
				this.service.eventPoller.a();
			} catch (Exception e) {
				e.printStackTrace();
				this.service.eventPoller = null;
			}
			this.service.serviceController.getGMTTime();
			this.service.wifiManager = (WifiManager) this.service
					.getSystemService(Context.WIFI_SERVICE);
			this.service.connectivityManager = (ConnectivityManager) this.service
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			this.service.serviceHelper = NetworkAddressHelper
					.getInstance(this.service.appContext);
			// The lock is reference counted and is acquired only when it is not already held.
			this.service.multicastLock = this.service.wifiManager
					.createMulticastLock("mylockjmdns");
			this.service.multicastLock.setReferenceCounted(true);
			if (!this.service.multicastLock.isHeld()) {
				this.service.multicastLock.acquire();
			}
			// Posts 20 after 100 ms to continue start-up on StartupThread. The two stats events
			// then report the CPU code and the SDK version string.
			this.service.handler.sendEmptyMessageDelayed(20, 100L);
			Properties fp = new Properties();
			fp.setProperty("type", s);
			StatService.trackCustomKVEvent(this.service.appContext, "cpu", fp);
			fp = new Properties();
			fp.setProperty("version", "VENDOR-SDK-1.1.2.9");
			StatService.trackCustomKVEvent(this.service.appContext, "jar",
					fp);
			break;
		case 42:
			// An empty identity shows no toast.
			if (this.service.config.userIdentity.equals(""))
				break;
			Toast.makeText(this.service.appContext,
					this.service.config.userIdentity, Toast.LENGTH_LONG).show();
			break;
		case 23:
			// Polls every 2 s until external storage is mounted, then posts 20 after 500 ms.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				AppLog.b("Daemon", "Checking SDCARD......");
				this.service.handler.sendEmptyMessageDelayed(23, 2000L);
				break;
			}
			this.service.handler.sendEmptyMessageDelayed(20, 500L);
			break;
		case 41:
			// mdnsRunning keeps a second FeatureThread from starting while one runs; FeatureThread
			// clears it when it finishes.
			if (this.service.mdnsRunning) {
				break;
			}
			this.service.mdnsRunning = true;
			new FeatureThread(this).start();
			break;
		case 26:
			break;
		case 25:
			AppLog.b("Daemon", "Connect Server ... ");
			// Skipped once stopping is set.
			if (this.service.stopping)
				break;
			new KeyCheckThread(this).start();
			break;
		default:
			break;
		}
	}
}
