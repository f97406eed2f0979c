package com.hpplay.happyplay;

import android.content.SharedPreferences;

import java.io.File;

/**
 * Retries key validation against the gateway MAC and starts the client on a positive id.
 * retryCount is shared with the other startup threads and caps the retries at 10.
 */
final class KeyCheckThread extends Thread {

	private DaemonHandler owner;

	KeyCheckThread(DaemonHandler handler) {
		owner = handler;
	}

	@Override
	public final void run() {
		// Without getFun120() and with neither ready flag set, message 34 goes out after 100 ms
		// and the check retries in 5 s.
		if (!owner.service.serviceController.getFun120()) {
			if (!owner.service.mdnsReady && !owner.service.dlnaReady) {
				owner.service.handler.sendEmptyMessageDelayed(34, 100);
				owner.service.handler.sendEmptyMessageDelayed(25, 5 * 1000);
				return;
			}
		}
		String happyplay_uuid = owner.service.prefs.getString("happyplay_uuid",
				"none");
		// "none" means no uuid is stored. A null device id retries in 5 s, and the same
		// 32-character cut applies.
		if (happyplay_uuid.equals("none")) {
			String deviceId = owner.service.serviceController.getFun130();
			if (null == deviceId) {
				owner.service.handler.sendEmptyMessageDelayed(25, 5 * 1000);
				return;
			} else if (!owner.service.serviceController.getFun120()) {
				File key = new File(owner.service.filesDir + "/happyplay.dat");
				if (key.exists()) {
					key.delete();
				}
			}

			if (deviceId.length() > 32) {
				deviceId = deviceId.substring(0, 32);
			}
			owner.service.serviceController.setFun131(deviceId,
					owner.service.filesDir);

			SharedPreferences.Editor editor = owner.service.prefs.edit();
			editor.putString("happyplay_uuid", deviceId);
			editor.commit();
		} else {
			if (happyplay_uuid.length() > 32) {
				happyplay_uuid = happyplay_uuid.substring(0, 32);
			}
			owner.service.serviceController.setFun131(happyplay_uuid,
					owner.service.filesDir);
		}

		owner.service.retryCount++;
		String address = null;
		if (owner.service.mdnsReady) {
			address = daemonService.getGatewayAddress("wlan0");
		} else if (owner.service.dlnaReady) {
			address = daemonService.getGatewayAddress("eth0");
		}
		
		String gatewayMac = daemonService.lookupMacAddress(address);
		if (gatewayMac != null) {
			gatewayMac = gatewayMac.toUpperCase().replace(":", "");
		}
		
		AppLog.log("Daemon", "router ip = " + address);
		AppLog.log("Daemon", "router mac = " + gatewayMac);
		if (owner.service.serviceController.IsHappyPlay(gatewayMac)) {
			owner.service.serviceId = owner.service.serviceController
					.getFun1();
			owner.service.config.registeredId = owner.service.serviceId;
			// A non-positive id retries in 10 s while retryCount is below 10. From 10 on, it only
			// logs the timeout.
			if (owner.service.serviceId <= 0) {
				if (owner.service.retryCount < 10) {
					owner.service.handler.sendEmptyMessageDelayed(25, 10 * 1000);
					return;
				}
				AppLog.log("Daemon", "Try Connect Server Timeout ");
			} else {
				// StartupThread sets keyFileMissing when the private key file was absent.
				if(owner.service.keyFileMissing){
					owner.service.handler.sendEmptyMessageDelayed(28, 1 * 1000);
				}
				
				// use client bonjour
				AppLog.log("Daemon", "Use Client Bonjour");
				owner.service.deviceName = owner.service.prefs.getString(
						"happyplay_name_custom",
						owner.service.config.defaultName);
				if(!owner.service.serviceHelper.isRunning()){
					owner.service.serviceHelper.start();
				}
				daemonService.startClientBonjour(owner.service);
				owner.service.handler.sendEmptyMessageDelayed(37, 1 * 1000);
				return;
			}
		} else {
			// Both branches retry in 20 s while below 10 attempts. At 10 or more, no further check
			// is scheduled.
			if (!daemonService.hasNetwork(owner.service)) {
				if (owner.service.retryCount < 10) {
					owner.service.handler.sendEmptyMessageDelayed(25, 20 * 1000);
				}
			} else if (owner.service.retryCount < 10) {
				owner.service.handler.sendEmptyMessageDelayed(25, 20 * 1000);
			}
		}
	}
}
