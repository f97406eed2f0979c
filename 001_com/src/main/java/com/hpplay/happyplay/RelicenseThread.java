/*
 * Runs one relicensing attempt, only when jdns.getFun110() returns 0. It sets the uuid in jdns
 * from prefs or from getFun130, looks up the gateway MAC for the ready interface, deletes the
 * private key file and calls IsHappyPlay with that MAC. On a positive id, it copies the id into
 * config.authorizationId. Otherwise it falls back to a fixed uuid and a key file written from
 * service.licenseData, then checks again without a MAC.
 */
package com.hpplay.happyplay;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reloads the uuid and asks the controller again. If that gives no positive id, it stores the
 * fixed uuid, rewrites the key file from licenseData and checks once more.
 */
final class RelicenseThread extends Thread {

	private DaemonMessageHandler owner;

	RelicenseThread(DaemonMessageHandler handler) {
		owner = handler;
	}

	@Override
	public final void run() {
		// relicensing stays true for the whole run; every return path clears it first.
		owner.service.relicensing = true;
		// Any other getFun110 value skips everything and only clears relicensing.
		if (owner.service.jdns.getFun110() == 0) {

			String happyplay_uuid = owner.service.prefs.getString(
					"happyplay_uuid", "none");
			// The stored value is replaced by a fresh device id when it is unset or equals the
			// fixed uuid written by the reset below.
			if (happyplay_uuid.equals("none")
					|| happyplay_uuid
							.equals("1e:08:64:9a:c8:0d000000000000088")) {
				String deviceId = owner.service.jdns
						.getFun130();
				if (null == deviceId) {
					owner.service.relicensing = false;
					return;
				} else if (!owner.service.jdns.getFun120()) {
					// The private key file is removed only when getFun120 is false; the new id is
					// stored either way.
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
			// Same counter that DelayedInitThread and ServerConnectThread use; this thread only
			// increments it and never resets it.
			owner.service.retryCount++;
			String address = null;
			// wlan0 takes precedence when both ready flags are set.
			if (owner.service.wifiReady) {
				address = daemonService.getGatewayAddress("wlan0");
			} else if (owner.service.ethernetReady) {
				address = daemonService.getGatewayAddress("eth0");
			}
			
			// With neither ready flag set, address stays null. A MAC that is found is normalized,
			// e.g. "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
			String gatewayMac = daemonService.lookupMacAddress(address);
			if (gatewayMac != null) {
				gatewayMac = gatewayMac.toUpperCase().replace(":", "");
			}
			// The key file is deleted before IsHappyPlay, so this check runs without it.
			File key = new File(owner.service.dataDir + "/happyplay.dat");
			if (key.exists()) {
				key.delete();
			}

			if (owner.service.jdns.IsHappyPlay(gatewayMac)) {
				Logger.info("Daemon", "Got New Key,The Next Time You Start Force!");
				owner.service.nativeInfo = owner.service.jdns.getFun1();
				if(owner.service.nativeInfo <= 0) {
					// A non-positive id triggers one more check without a MAC. nativeInfo is not
					// re-read afterwards, so the reset below always follows.
					owner.service.jdns.IsHappyPlay(null);
				}
				
				if (owner.service.nativeInfo > 0) {
					owner.service.config.authorizationId = owner.service.nativeInfo;
					owner.service.relicensing = false;
					return;
				}
			}

			Logger.info("Daemon", "Reset Key");
			SharedPreferences.Editor editor = owner.service.prefs.edit();
			editor.putString("happyplay_uuid", "1e:08:64:9a:c8:0d000000000000088");
			editor.commit();

			owner.service.jdns.setFun131("1e:08:64:9a:c8:0d000000000000088",
					owner.service.dataDir);

			key = new File(owner.service.dataDir + "/happyplay.dat");
			
			if (!key.exists()) {
				try {
					// A failed createNewFile only prints. RandomAccessFile in "rw" mode also
					// creates a missing file when it can.
					key.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				RandomAccessFile raf = new RandomAccessFile(key, "rw");
				// licenseData must hold at least 512 bytes. A shorter array throws
				// IndexOutOfBoundsException, which this catch does not cover.
				raf.write(owner.service.licenseData, 0, 512);
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// This check passes null, so no gateway MAC takes part after the reset.
			owner.service.jdns.IsHappyPlay(null);

			owner.service.nativeInfo = owner.service.jdns
					.getFun1();
			// authorizationId takes the re-read id even if it is still not positive.
			owner.service.config.authorizationId = owner.service.nativeInfo;
		}
		owner.service.relicensing = false;
	}
}
