/*
 * Performs one daemon startup pass on its own thread, reading and writing shared state on
 * owner.service. It first stores ports, a device init id and a MAC in preferences. It then
 * branches on the private key file: when the file is absent, the pass only probes the network and
 * returns; otherwise it sets the uuid in jdns and checks it with IsHappyPlay. Most exits post a
 * handler message (20, 25, 27, 28 or 37), and the pass never loops by itself. Fields such as
 * retryCount, wifiReady and ethernetReady are shared with RelicenseThread and ServerConnectThread.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * Runs one startup pass for the daemon: fills in ports, a device id and a MAC, checks the network
 * and key file, then either starts the client or schedules a handler message to try again.
 */
final class DelayedInitThread extends Thread {

	/**
	 * The handler that created this thread. Every read and write goes through its service field,
	 * which holds config, prefs, handler and the status flags.
	 */
	private DaemonMessageHandler owner;

	DelayedInitThread(DaemonMessageHandler handler) {
		owner = handler;
	}

	@Override
	public final void run() {
		// Both ports are reloaded if either is 0. The prefs defaults 52233 and 52244 are written
		// back so later runs read the same values.
		if (owner.service.config.airPlayPort == 0
				|| owner.service.config.raopPort == 0) {
			// load port configs from preferences
			owner.service.config.airPlayPort = owner.service.prefs.getInt(
					"airplay_port", 52233);
			owner.service.config.raopPort = owner.service.prefs.getInt(
					"raop_port", 52244);

			// save back to prefs
			SharedPreferences.Editor editor = owner.service.prefs.edit();
			editor.putInt("airplay_port", owner.service.config.airPlayPort);
			editor.putInt("raop_port", owner.service.config.raopPort);
			// commit() writes synchronously, so the ports are stored before the rest of the pass
			// runs. A later pass with both ports set skips this block.
			editor.commit();
		}
		
		// 1 marks an unset id. nextInt(899) + 100 gives 100..998, which never equals 1, so the id
		// is drawn once and then kept.
		int init_id = owner.service.prefs.getInt("device_init_id", 1);
		if (init_id == 1) {
			Random random = new Random();
            init_id = random.nextInt(899) + 100;
            
            // save back to prefs
			SharedPreferences.Editor editor = owner.service.prefs.edit();
			editor.putInt("device_init_id", init_id);
			// Only the first pass writes this key; later passes read the stored value and skip the
			// draw.
			editor.commit();
		}

		// init hardware info.
		owner.service.config.deviceMac = owner.service.prefs.getString(
				"device_mac", "");

		// An empty MAC means none was stored yet. Six random bytes become six two-digit hex groups
		// joined by colons, e.g. "3f:a0:07:c2:5e:91" (17 chars); %02x prints a negative byte as
		// its unsigned value.
		if (owner.service.config.deviceMac.equals("")) {
			// A fresh six-byte draw happens only here, so the MAC stays fixed until the device_mac
			// entry is cleared.
			byte temp[] = new byte[6];
			Random generator = new Random();
			generator.nextBytes(temp);

			for (int i = 0; i < 6; i++) {
				// Appending works because deviceMac is the empty string read just above; a
				// non-empty value never reaches this loop.
				owner.service.config.deviceMac += String.format("%02x", temp[i]);
				if (i < 5) {
					owner.service.config.deviceMac += ":";
				}
			}

			// save back to prefs
			SharedPreferences.Editor editor = owner.service.prefs.edit();
			// Persisted so that later passes and restarts load the same MAC instead of generating
			// a new one.
			editor.putString("device_mac", owner.service.config.deviceMac);
			editor.commit();
		}

		Logger.info("Daemon", owner.service.config.deviceMac);

		// init service uuid
		File sdcardKey = new File("/mnt/sdcard/allcast/happyplay.dat");
		// Only this file under dataDir chooses between the network-probe branch and the uuid
		// branch below. The sdcard and mini copies are only ever deleted in this pass.
		File privatecardKey = new File(owner.service.dataDir + "/happyplay.dat");

		File miniKey = new File("/mnt/private/mini/happyplay.dat");
		// With no private key file, the sdcard and mini copies are deleted too and keyFileMissing
		// is set. This block always returns, so the uuid steps below only run on a pass where the
		// private file exists.
		if (!privatecardKey.exists()) {
			if (sdcardKey.exists()) {
				sdcardKey.delete();
			}
			if (miniKey.exists()) {
				miniKey.delete();
			}
			// Set and never cleared in this pass. The success path below and ServerConnectThread
			// post message 28 when it is true.
			owner.service.keyFileMissing = true;
			// getActiveNetworkInfo returns null when there is no default network, and the first
			// check turns that into a 5 s retry.
			ConnectivityManager cm = (ConnectivityManager) owner.service.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			
			if(networkInfo == null){
				Logger.info("Daemon", "Null NetworkInfo,Detect Network Info ......");
				// Message 20 after 5 s is the retry that every network failure in this branch
				// posts.
				owner.service.handler.sendEmptyMessageDelayed(20, 5 * 1000);
				return;
			} else {
				// Ethernet counts as ready only once a non-empty MAC can be read; otherwise the
				// pass is retried in 5 s.
				if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
					Logger.info("Daemon", networkInfo.getTypeName());
					// Ethernet is accepted only after getNetworkMac returns a MAC. ethernetReady
					// then makes the other threads use eth0 for the gateway lookup.
					String ethMac = daemonService.getNetworkMac(owner.service);
					if(ethMac == ""){
						Logger.info("Daemon", "Detect Ethernet Network Info ......");
						owner.service.handler.sendEmptyMessageDelayed(20, 5 * 1000);
						return;
					} else {
						owner.service.ethernetReady = true;
					}
				} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					// getConnectionInfo can return null; in that case the interface scan in the
					// else branch decides readiness.
					WifiInfo wifiInfo = owner.service.wifiManager.getConnectionInfo();
					if(wifiInfo != null){
						Logger.info("Daemon", networkInfo.getTypeName());
						String wifiMac = wifiInfo.getMacAddress();
						
						// Without a MAC from WifiInfo, the first interface named wlan0 or eth0
						// sets the matching ready flag. After that, wifiReady or ethernetReady must
						// hold, or the pass is retried.
						if(wifiMac == null){
							try {
								// Interfaces are checked in enumeration order, and the loop stops
								// at the first wlan0 or eth0. So only one of the two flags is set,
								// even when both interfaces exist.
								for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
										.hasMoreElements();) {
									NetworkInterface intf = (NetworkInterface) en.nextElement();
									if (intf.getDisplayName().equals("wlan0")) {
										Logger.info("Daemon", "wlan0");
										owner.service.wifiReady = true;
										break;
									}
									if (intf.getDisplayName().equals("eth0")) {
										Logger.info("Daemon", "eth0");
										owner.service.ethernetReady = true;
										break;
									}
								}
							} catch (SocketException e) {
								// A failure to list interfaces is handled like an unready network:
								// retry in 5 s.
								Logger.info("Daemon", "Detect Wifi Network Info ......");
								owner.service.handler.sendEmptyMessageDelayed(20, 5 * 1000);
								return;
								
							} catch (NoSuchElementException e) {
								Logger.info("Daemon", "Detect Wifi Network Info ......");
								owner.service.handler.sendEmptyMessageDelayed(20, 5 * 1000);
								return;
							}
							if(!owner.service.wifiReady && !owner.service.ethernetReady){
								Logger.info("Daemon", "Detect Wifi Network Info ......");
								owner.service.handler.sendEmptyMessageDelayed(20, 5 * 1000);
								return;
							}
						} else {
							// Any non-null MAC from WifiInfo counts as ready; its value is not
							// checked.
							owner.service.wifiReady = true;
						}
					} else {
						// Same scan as the branch above, used when WifiManager gives no connection
						// info, but it does not log each match.
						try {
							for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
									.hasMoreElements();) {
								NetworkInterface intf = (NetworkInterface) en.nextElement();
								if (intf.getDisplayName().equals("wlan0")) {
									owner.service.wifiReady = true;
									break;
								}
								if (intf.getDisplayName().equals("eth0")) {
									owner.service.ethernetReady = true;
									break;
								}
							}
						} catch (SocketException e) {
							Logger.info("Daemon", "Detect Wifi Network Info ......");
							owner.service.handler.sendEmptyMessageDelayed(20, 5 * 1000);
							return;
						} catch (NoSuchElementException e) {
							Logger.info("Daemon", "Detect Wifi Network Info ......");
							owner.service.handler.sendEmptyMessageDelayed(20, 5 * 1000);
							return;
						}
						if(!owner.service.wifiReady && !owner.service.ethernetReady){
							Logger.info("Daemon", "Detect Wifi Network Info ......");
							owner.service.handler.sendEmptyMessageDelayed(20, 5 * 1000);
							return;
						}
					}
				} else {
					// Only the Ethernet and Wi-Fi types are accepted; any other active type
					// retries.
					Logger.info("Daemon", "Unknown NetworkInfo,Detect Network Info ......");
					owner.service.handler.sendEmptyMessageDelayed(20, 5 * 1000);
					return;
				}
			}
			
			// The device name is read only on the first pass that gets here, guarded by
			// startupDone.
			if (!daemonService.hasNetwork(owner.service)) {
				if (!owner.service.startupDone) {
					owner.service.startupDone = true;
					owner.service.deviceName = owner.service.prefs.getString(
							"happyplay_name_custom",
							owner.service.config.defaultName);
				}
				owner.service.handler.sendEmptyMessageDelayed(25, 5 * 1000);
				return;
			}
			
			// Without a ready network, switch to AP mode and add, enable and save a wifi
			// configuration, then retry in 5 s.
			if (!owner.service.networkConnected) {
				owner.service.apMode = true;
				// The SSID, passphrase and type 2 go to createWifiConfiguration. The id returned
				// by addNetwork is enabled with the other networks disabled, and saveConfiguration
				// persists it.
				WifiConfiguration config = owner.service.createWifiConfiguration(owner.service.wifiManager, "HAPPY_PLAY", "12345678", 2);
				int netId = owner.service.wifiManager.addNetwork(config);
				owner.service.wifiManager.enableNetwork(netId, true);
				owner.service.wifiManager.saveConfiguration();
				owner.service.wifiManager.setWifiEnabled(true);
				owner.service.handler.sendEmptyMessageDelayed(20, 5 * 1000);
			} else {
				// When already connected, message 25 is posted instead of 20, and AP mode and the
				// wifi configuration are left alone.
				owner.service.handler.sendEmptyMessageDelayed(25, 5 * 1000);
			}
			return;
		}

		// init happyplay key
		String happyplay_uuid = owner.service.prefs.getString("happyplay_uuid",
				"none");
		// "none" means no uuid is stored yet. All three key files are deleted before a new id is
		// taken from the controller; a null id retries in 5 s.
		if (happyplay_uuid.equals("none")) {
			// The private file exists at this point. Deleting it sends a later pass back into the
			// missing-key branch unless something writes the file again.
			if (privatecardKey.exists()) {
				privatecardKey.delete();
			}
			if (sdcardKey.exists()) {
				sdcardKey.delete();
			}
			if (miniKey.exists()) {
				miniKey.delete();
			}

			// When getFun120() is false, the new uuid is stored and this pass ends, so the key
			// check happens on a later pass.
			if (!owner.service.jdns.getFun120()) {
				// getFun130 supplies the id that becomes happyplay_uuid. A null result leaves
				// prefs unchanged, so the next pass takes this branch again.
				String deviceId = owner.service.jdns
						.getFun130();
				if (null == deviceId) {
					owner.service.handler.sendEmptyMessageDelayed(20, 5 * 1000);
					return;
				}
				/**
				 * the id is cut to 32 characters
				 */
				if (deviceId.length() > 32) {
					// For example, a 40-character id keeps characters 0 to 31 and drops the last
					// 8.
					deviceId = deviceId.substring(0, 32);
				}
				// jdns receives the id before it is saved, so prefs only record an id that
				// setFun131 was given.
				owner.service.jdns.setFun131(deviceId,
						owner.service.dataDir);
				SharedPreferences.Editor editor = owner.service.prefs.edit();
				editor.putString("happyplay_uuid", deviceId);
				editor.commit();

				owner.service.handler.sendEmptyMessageDelayed(20, 5 * 1000);
				return;
			} else {
				// Same steps as the branch above, except the pass goes straight on to the
				// IsHappyPlay check.
				String deviceId = owner.service.jdns
						.getFun130();
				if (null == deviceId) {
					owner.service.handler.sendEmptyMessageDelayed(20, 5 * 1000);
					return;
				}
				if (deviceId.length() > 32) {
					deviceId = deviceId.substring(0, 32);
				}
				owner.service.jdns.setFun131(deviceId,
						owner.service.dataDir);
				SharedPreferences.Editor editor = owner.service.prefs.edit();
				editor.putString("happyplay_uuid", deviceId);
				editor.commit();
			}
		} else {
			// A stored uuid is cut to 32 characters the same way before reuse.
			if (happyplay_uuid.length() > 32) {
				happyplay_uuid = happyplay_uuid.substring(0, 32);
			}
			// Runs on every pass with a stored uuid, so jdns gets the id again each time.
			owner.service.jdns.setFun131(happyplay_uuid,
					owner.service.dataDir);
		}

		// retryCount is shared with the key threads. The 21st consecutive failure resets it to 0
		// and sends message 27 at once instead of retrying. While stopping, no retry is scheduled.
		if (!owner.service.jdns.IsHappyPlay(null)) {
			// When serverConnecting is true, the pass ends without counting a retry or posting any
			// message.
			if (owner.service.serverConnecting) {
				return;
			}
			owner.service.retryCount++;
			// Counts 1 to 20 each post a 5 s retry, so roughly 100 s of failures pass before
			// message 27.
			if (owner.service.retryCount > 20) {
				owner.service.retryCount = 0;
				owner.service.handler.sendEmptyMessage(27);
				return;
			} else {
				owner.service.handler.sendEmptyMessageDelayed(20, 5 * 1000);
			}
			Logger.info("Daemon", "Initing......");
		} else {
			// A passing check resets the shared counter, so ServerConnectThread's limit of 10
			// starts again from 0.
			owner.service.retryCount = 0;
			// nativeInfo holds the id from getFun1; its sign decides between message 25 and
			// starting the client.
			owner.service.nativeInfo = owner.service.jdns
					.getFun1();
			// A non-positive id sets startupDone, so the client start below is skipped; only a
			// positive id clears it. authorizationId is copied either way.
			if (owner.service.nativeInfo <= 0) {
				// can not use a valid key to start up
				owner.service.handler.sendEmptyMessageDelayed(25, 5 * 1000);
				owner.service.startupDone = true;
			} else {
				owner.service.startupDone = false;
			}

			// start up the client
			owner.service.config.authorizationId = owner.service.nativeInfo;
			if (!owner.service.startupDone) {
				// startupDone is set before the client starts. The hasNetwork branch above reads
				// it so that the device name is loaded only once.
				owner.service.startupDone = true;
				owner.service.deviceName = owner.service.prefs.getString(
						"happyplay_name_custom",
						owner.service.config.defaultName);

				// Message 28 is sent only when the key file was missing at the start of the pass
				// and the controller id is now positive.
				if(owner.service.keyFileMissing){
					if(owner.service.jdns.getFun1() > 0){
						owner.service.handler.sendEmptyMessageDelayed(28, 1 * 1000);
					}
				}
				
				// use client bonjour
				Logger.info("Daemon", "Use Client Bonjour");
				// The network state is read again only while it is not connected.
				if(!owner.service.networkHelper.isConnected()){
					owner.service.networkHelper.refreshNetworkState();
				}
				// Runs after deviceName is loaded and the network state is refreshed; message 37
				// follows 1 s later.
				daemonService.startClientBonjour(owner.service);
				owner.service.handler.sendEmptyMessageDelayed(37, 1 * 1000);
			}
		}
	}
}
