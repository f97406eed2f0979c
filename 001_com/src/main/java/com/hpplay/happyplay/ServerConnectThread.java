/*
 * Runs one key-validation attempt and posts handler message 25 to repeat it. It sets the uuid in
 * jdns, finds the gateway of the ready interface and passes the gateway's MAC to jdns.IsHappyPlay.
 * A positive id from getFun1 loads the device name and starts client Bonjour, followed by message
 * 37. retryCount rises on every pass that gets past the first check, so retries stop at 10 unless
 * another thread resets it.
 */
package com.hpplay.happyplay;

import android.content.SharedPreferences;

import java.io.File;

/**
 * Retries key validation against the gateway MAC and starts the client on a positive id.
 * retryCount is shared with the other startup threads and caps the retries at 10.
 */
final class ServerConnectThread extends Thread {

	private DaemonMessageHandler owner;

	ServerConnectThread(DaemonMessageHandler handler) {
		owner = handler;
	}

	@Override
	public final void run() {
		// Without getFun120() and with neither ready flag set, message 34 goes out after 100 ms
		// and the check retries in 5 s.
		if (!owner.service.jdns.getFun120()) {
			if (!owner.service.wifiReady && !owner.service.ethernetReady) {
				// Message 34 at 100 ms is due well before the 5 s message 25, so the handler gets
				// it first.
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
			String deviceId = owner.service.jdns.getFun130();
			if (null == deviceId) {
				owner.service.handler.sendEmptyMessageDelayed(25, 5 * 1000);
				return;
			} else if (!owner.service.jdns.getFun120()) {
				// The key file is deleted only when getFun120 is false, before the new id is
				// handed to jdns.
				File key = new File(owner.service.dataDir + "/happyplay.dat");
				if (key.exists()) {
					key.delete();
				}
			}

			if (deviceId.length() > 32) {
				deviceId = deviceId.substring(0, 32);
			}
			owner.service.jdns.setFun131(deviceId,
					owner.service.dataDir);

			SharedPreferences.Editor editor = owner.service.prefs.edit();
			editor.putString("happyplay_uuid", deviceId);
			editor.commit();
		} else {
			if (happyplay_uuid.length() > 32) {
				happyplay_uuid = happyplay_uuid.substring(0, 32);
			}
			owner.service.jdns.setFun131(happyplay_uuid,
					owner.service.dataDir);
		}

		// Counted before the lookup, so a pass that fails for network reasons still uses up a
		// retry.
		owner.service.retryCount++;
		String address = null;
		if (owner.service.wifiReady) {
			// wlan0 wins when both flags are set. With neither flag, address stays null and
			// lookupMacAddress receives null.
			address = daemonService.getGatewayAddress("wlan0");
		} else if (owner.service.ethernetReady) {
			address = daemonService.getGatewayAddress("eth0");
		}
		
		String gatewayMac = daemonService.lookupMacAddress(address);
		if (gatewayMac != null) {
			gatewayMac = gatewayMac.toUpperCase().replace(":", "");
		}
		
		Logger.info("Daemon", "router ip = " + address);
		Logger.info("Daemon", "router mac = " + gatewayMac);
		if (owner.service.jdns.IsHappyPlay(gatewayMac)) {
			owner.service.nativeInfo = owner.service.jdns
					.getFun1();
			// authorizationId takes the id even when it is not positive.
			owner.service.config.authorizationId = owner.service.nativeInfo;
			// A non-positive id retries in 10 s while retryCount is below 10. From 10 on, it only
			// logs the timeout.
			if (owner.service.nativeInfo <= 0) {
				// Example: if retryCount is 9 after the increment, one more retry is posted; on
				// the next pass it is 10, so that pass logs and posts nothing.
				if (owner.service.retryCount < 10) {
					owner.service.handler.sendEmptyMessageDelayed(25, 10 * 1000);
					return;
				}
				Logger.info("Daemon", "Try Connect Server Timeout ");
			} else {
				// DelayedInitThread sets keyFileMissing when the private key file was absent.
				if(owner.service.keyFileMissing){
					owner.service.handler.sendEmptyMessageDelayed(28, 1 * 1000);
				}
				
				// use client bonjour
				Logger.info("Daemon", "Use Client Bonjour");
				// Unlike DelayedInitThread, the name is loaded without a startupDone check, and
				// startupDone is not changed.
				owner.service.deviceName = owner.service.prefs.getString(
						"happyplay_name_custom",
						owner.service.config.defaultName);
				if(!owner.service.networkHelper.isConnected()){
					owner.service.networkHelper.refreshNetworkState();
				}
				daemonService.startClientBonjour(owner.service);
				owner.service.handler.sendEmptyMessageDelayed(37, 1 * 1000);
				return;
			}
		} else {
			// Both branches retry in 20 s while below 10 attempts. At 10 or more, no further check
			// is scheduled.
			if (!daemonService.hasNetwork(owner.service)) {
				// From 10 attempts on, nothing is posted, so the chain of message 25 retries ends
				// with this pass.
				if (owner.service.retryCount < 10) {
					owner.service.handler.sendEmptyMessageDelayed(25, 20 * 1000);
				}
			} else if (owner.service.retryCount < 10) {
				owner.service.handler.sendEmptyMessageDelayed(25, 20 * 1000);
			}
		}
	}
}
