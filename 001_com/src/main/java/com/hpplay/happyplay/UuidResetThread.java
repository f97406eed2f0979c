package com.hpplay.happyplay;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reloads the uuid and asks the controller again. If that gives no positive id, it stores the
 * fixed uuid, rewrites the key file from keyData and checks once more.
 */
final class UuidResetThread extends Thread {

	private DaemonHandler owner;

	UuidResetThread(DaemonHandler handler) {
		owner = handler;
	}

	@Override
	public final void run() {
		// resettingKey stays true for the whole run; every return path clears it first.
		owner.service.resettingKey = true;
		if (owner.service.serviceController.getFun110() == 0) {

			String happyplay_uuid = owner.service.prefs.getString(
					"happyplay_uuid", "none");
			// The stored value is replaced by a fresh device id when it is unset or equals the
			// fixed uuid written by the reset below.
			if (happyplay_uuid.equals("none")
					|| happyplay_uuid
							.equals("1e:08:64:9a:c8:0d000000000000088")) {
				String deviceId = owner.service.serviceController
						.getFun130();
				if (null == deviceId) {
					owner.service.resettingKey = false;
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
			
			// With neither ready flag set, address stays null. A MAC that is found is normalized,
			// e.g. "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
			String gatewayMac = daemonService.lookupMacAddress(address);
			if (gatewayMac != null) {
				gatewayMac = gatewayMac.toUpperCase().replace(":", "");
			}
			File key = new File(owner.service.filesDir + "/happyplay.dat");
			if (key.exists()) {
				key.delete();
			}

			if (owner.service.serviceController.IsHappyPlay(gatewayMac)) {
				AppLog.log("Daemon", "Got New Key,The Next Time You Start Force!");
				owner.service.serviceId = owner.service.serviceController.getFun1();
				if(owner.service.serviceId <= 0) {
					owner.service.serviceController.IsHappyPlay(null);
				}
				
				if (owner.service.serviceId > 0) {
					owner.service.config.registeredId = owner.service.serviceId;
					owner.service.resettingKey = false;
					return;
				}
			}

			AppLog.log("Daemon", "Reset Key");
			SharedPreferences.Editor editor = owner.service.prefs.edit();
			editor.putString("happyplay_uuid", "1e:08:64:9a:c8:0d000000000000088");
			editor.commit();

			owner.service.serviceController.setFun131("1e:08:64:9a:c8:0d000000000000088",
					owner.service.filesDir);

			key = new File(owner.service.filesDir + "/happyplay.dat");
			
			if (!key.exists()) {
				try {
					key.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				RandomAccessFile raf = new RandomAccessFile(key, "rw");
				// keyData must hold at least 512 bytes. A shorter array throws
				// IndexOutOfBoundsException, which this catch does not cover.
				raf.write(owner.service.keyData, 0, 512);
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			owner.service.serviceController.IsHappyPlay(null);

			owner.service.serviceId = owner.service.serviceController
					.getFun1();
			// registeredId takes the re-read id even if it is still not positive.
			owner.service.config.registeredId = owner.service.serviceId;
		}
		owner.service.resettingKey = false;
	}
}
