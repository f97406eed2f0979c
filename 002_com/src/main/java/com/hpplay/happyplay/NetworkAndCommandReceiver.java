/*
 * Turns system network broadcasts and app command intents into actions on the owning
 * daemonService. Those actions include starting or stopping its server, its mirror and DLNA
 * services, and single mDNS slot registrations, or posting numbered messages to service.handler.
 * Every branch reads and writes flags held on the shared service, such as serverRunning,
 * networkConnected, wifiEnabled, softApEnabled, apConnected, mirrorServerRunning, mdnsRunning and
 * dlnaRunning. Connectivity events first classify the active network and then decide whether the
 * server should run. Every Thread.sleep here delays the thread delivering the broadcast, and with
 * it later broadcasts.
 */
package com.hpplay.happyplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.apple.dnssd.DNSSDEmbedded;
import com.apple.dnssd.TXTRecord;
import com.hpplay.dlna.dlnaRender;
import com.tencent.stat.StatService;

import java.util.Random;

/**
 * Keeps no state of its own beyond the owner reference, so every decision reads the service's
 * fields as they stand when each broadcast arrives.
 */
final class NetworkAndCommandReceiver extends BroadcastReceiver {
	daemonService service;

	NetworkAndCommandReceiver(daemonService daemonservice) {
		super();
		this.service = daemonservice;
	}

	/**
	 * Dispatches through one if/else chain on the action string; an unmatched action is ignored,
	 * and a null action returns first because later branches call action.equals.
	 */
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		// Package added and removed events are only logged and change no state.
		if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			Logger.info("Daemon", intent.getDataString() + " REMOVED");
			return;
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			Logger.info("Daemon", intent.getDataString() + " ADDED");
			return;
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
			// Only the literal "false" (any case) ends handling here; any other result goes on to
			// the softap.enable check.
			String isSoftapFlag = service.jdns.GetFun50("net.p2p.isSoftap");
			if (isSoftapFlag.equalsIgnoreCase("false")) {
				return;
			}
			// A value other than true or false leaves both the soft-AP state and the server
			// untouched.
			String softapEnableFlag = service.jdns.GetFun50("net.p2p.softap.enable");
			if (softapEnableFlag.equalsIgnoreCase("true")) {
				Logger.debug("Daemon", "net.p2p.softap.enable");
				service.networkHelper.setUseSoftAp(true);
				service.softApEnabled = true;
				if (!service.serverRunning) {
					service.startServer();
				}
			} else if (softapEnableFlag.equalsIgnoreCase("false")) {
				// 停止hotspot
				Logger.debug("Daemon", "net.p2p.softap.disable");
				service.networkHelper.setUseSoftAp(false);
				service.softApEnabled = false;
				// When the hotspot turns off, the server keeps running if getConnectionInfo
				// returns an object and is stopped only when it returns null.
				if (service.serverRunning) {
					WifiInfo wifiInfo = service.wifiManager.getConnectionInfo();
					if (wifiInfo != null) {
						Logger.info("Daemon", "Wifi Is Alive");
					} else {
						service.stopServer();
					}
				}
			}
		} else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
			int ret = NetworkAddressHelper.getWifiApState(service.wifiManager);
			// 10: disabling, 11: disabled, 14: failed
			if (ret == 10
					|| ret == 11
					|| ret == 14) {
				// Teardown needs apConnected as well, and every start path below sets apConnected
				// false, so a server started for Ethernet or Wi-Fi client use is left running
				// here.
				if (service.serverRunning && service.apConnected) {
					service.apConnected = false;
					Logger.info("Daemon", "[AP] disconnected");
					service.stopServer();
					// Looping removeMessages until hasMessages is false clears every queued 40;
					// this pattern follows each stopServer call so a 40 scheduled at start does
					// not stay pending after the stop.
					while (service.handler
							.hasMessages(40)) {
						service.handler.removeMessages(40);
					}
				}
			} else if (ret == 13) {
				// 13: enabled
				while (service.handler
						.hasMessages(21)) {
					service.handler.removeMessages(21);
				}
				while (service.handler
						.hasMessages(22)) {
					service.handler
							.removeMessages(22);
				}
				service.handler.sendEmptyMessageDelayed(
						21, 3000L);
			}
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkInfo activeNetwork = null;
			// On platformType 1 with either listed channel, the info comes from
			// ConnectivityManager instead of the broadcast's EXTRA_NETWORK_INFO extra; either
			// source may be null.
			if (AppConfig.platformType == 1
					&& (AppConfig.channel.equals("amlogic")
					|| AppConfig.channel.equals("fengxing"))) {
				// for amlogic and fengxing
				activeNetwork = service.connectivityManager.getActiveNetworkInfo();
			} else {
				activeNetwork = (NetworkInfo) intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			}
			// With no network info the server is stopped and its 40 messages cleared, and handling
			// ends before the network is classified.
			if (activeNetwork == null) {
				if (service.serverRunning) {
					Logger.info("Daemon",
							"Null Active Network Info,Stopped Server");
					service.stopServer();
					while (service.handler
							.hasMessages(40)) {
						service.handler.removeMessages(40);
					}
				} else {
					Logger.info("Daemon", "Null Active Network Info");
				}
				return;
			}
			// For platformType 1 on this channel, every connectivity event with info stops the
			// server first and waits about three seconds before the checks below. index grows only
			// after a sleep completes, so an interrupted second is repeated rather than counted.
			if (AppConfig.platformType == 1
					&& AppConfig.channel.equals("mi")) {
				Logger.info("Daemon",
						"mi Null Active Network Info,Stopped Server");
				if (service.serverRunning) {
					Logger.info("Daemon",
							"mi Active Network Info,Stopped Server");
					service.stopServer();
					while (service.handler
							.hasMessages(40)) {
						service.handler.removeMessages(40);
					}
				}
				int index = 0;
				while (index < 3) {
					try {
						Thread.sleep(1000L);
						index++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Only the [ETHERNET] and [WIFI] labels drive branches below; mobile, Bluetooth, WiMAX
			// and unknown types only update networkConnected and, when connected, the network and
			// device info.
			String networkType = "[unknown]";
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				networkType = "[WIFI]";
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
				networkType = "[ETHERNET]";
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				networkType = "[MOBILE]";
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
				networkType = "[BLUETOOTH]";
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI) {
				networkType = "[MOBILE_HIPRI]";
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIMAX) {
				networkType = "[WIMAX]";
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE_MMS) {
				networkType = "[MOBILE]";
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE_SUPL) {
				networkType = "[MOBILE]";
			}

			// networkConnected mirrors the info's connected state and also gates the START and
			// DLNA_RENDER_START commands; the update calls run before the flag is set.
			if (activeNetwork.isConnected()) {
				Logger.info("Daemon", activeNetwork.getTypeName()
						+ " connected");
				service.updateNetworkInfo();
				service.updateDeviceInfo();
				service.networkConnected = true;
			} else {
				Logger.info("Daemon", activeNetwork.getTypeName()
						+ " disconnected");
				service.networkConnected = false;
			}

			if (networkType.equals("[ETHERNET]")) {
				service.networkHelper.setUseEthernet(true);
				service.networkHelper.refreshNetworkState();
				if (service.networkConnected) {
					if (AppConfig.channel
							.equals("amlogic")) {
						// ethernetUpTimes is a sliding window: shift left one slot, append now,
						// then test the oldest entry. With a length of 3, up events at 0, 100 and
						// 200 ms leave [0, 100, 200]; at 200 ms the oldest, 0, is at least 200 -
						// 500, so that event returns before the server starts.
						System.arraycopy(service.ethernetUpTimes, 1, service.ethernetUpTimes, 0,
								service.ethernetUpTimes.length - 1);
						service.ethernetUpTimes[service.ethernetUpTimes.length - 1] = SystemClock
								.uptimeMillis();
						if (service.ethernetUpTimes[0] >= SystemClock.uptimeMillis() - 500L) {
							// too many events within 0.5 s, ignore this one
							return;
						}
					}

					// A connected Ethernet link sets networkQuality to 100 before the server is
					// considered.
					service.config.networkQuality = 100;
					if (!service.serverRunning) {
						service.startServer();
						service.apConnected = false;
						while (service.handler
								.hasMessages(40)) {
							service.handler
									.removeMessages(40);
						}
						// A 40 is scheduled 600000 ms (ten minutes) after start only when getFun1
						// returns 68085; the same rule appears on every start path.
						if (service.jdns.getFun1() == 68085) {
							service.handler
									.sendEmptyMessageDelayed(
											40,
											600000L);
						}
					}
				} else {
					if (AppConfig.channel
							.equals("amlogic")) {
						// A down event dropped by this window returns before
						// setUseEthernet(false), so the helper stays in Ethernet mode and the
						// server keeps running.
						System.arraycopy(service.ethernetDownTimes, 1, service.ethernetDownTimes, 0,
								service.ethernetDownTimes.length - 1);
						service.ethernetDownTimes[service.ethernetDownTimes.length - 1] = SystemClock
								.uptimeMillis();
						if (service.ethernetDownTimes[0] >= SystemClock.uptimeMillis() - 500L) {
							// too many events within 0.5 s, ignore this one
							return;
						}
					}
					service.networkHelper.setUseEthernet(false);
					service.networkHelper.refreshNetworkState();
					if (service.serverRunning) {
						service.stopServer();
						while (service.handler
								.hasMessages(40)) {
							service.handler
									.removeMessages(40);
						}
					}
				}
			} else if (networkType.equals("[WIFI]")) {
				// The adapter state comes from WifiManager, not from the broadcast, so it can
				// disagree with activeNetwork.isConnected() above.
				int wifiState = service.wifiManager.getWifiState();
				Logger.info("Daemon", "getWifiState=" + wifiState+","+service.serverRunning);
				if (wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
					Logger.info("Daemon", activeNetwork.getTypeName()
							+ " unkown");
					service.wifiEnabled = false;
					if (service.serverRunning) {
						service.stopServer();
						while (service.handler
								.hasMessages(40)) {
							service.handler
									.removeMessages(40);
						}
					}
				} else if (wifiState == WifiManager.WIFI_STATE_DISABLING) {
					Logger.info("Daemon", activeNetwork.getTypeName()
							+ " disabling");
					service.wifiEnabled = false;
					if (service.serverRunning) {
						service.stopServer();
						while (service.handler
								.hasMessages(40)) {
							service.handler
									.removeMessages(40);
						}
					}
				} else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
					Logger.info("Daemon", activeNetwork.getTypeName()
							+ " disabled");
					service.wifiEnabled = false;
					// In the disabled state the server stops only when no network is connected; if
					// one is connected and no server runs, it is started instead.
					if (service.serverRunning && !service.networkConnected) {
						service.stopServer();
						while (service.handler
								.hasMessages(40)) {
							service.handler
									.removeMessages(40);
						}
					} else if (service.networkConnected && !service.serverRunning) {
						service.startServer();
						service.apConnected = false;
						while (service.handler
								.hasMessages(40)) {
							service.handler
									.removeMessages(40);
						}
						if (service.jdns.getFun1() == 68085) {
							service.handler
									.sendEmptyMessageDelayed(
											40,
											600000L);
						}
					}
					
					
					// While the mirror server runs, this path waits 500 ms before returning.
					if (service.mirrorServerRunning) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else if (wifiState == WifiManager.WIFI_STATE_ENABLING) {
					Logger.info("Daemon", activeNetwork.getTypeName()
							+ " enabling");
				} else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
					Logger.info("Daemon", activeNetwork.getTypeName()
							+ " enabled");
					service.wifiEnabled = true;
					if (service.networkConnected) {
						// BSSID and RSSI are only logged; the decision below rests on
						// networkHelper's refreshed state.
						WifiInfo info = service.wifiManager.getConnectionInfo();
						if (info != null) {
							Logger.info("Daemon",
									"BSSID=" + info.getBSSID());
							Logger.info("Daemon",
									"rssi=" + info.getRssi());
						}
						service.networkHelper.refreshNetworkState();
						if (!service.networkHelper.isConnected()) {
							if (!service.wifiEnabled) {
								while (service.handler
										.hasMessages(21)) {
									service.handler
											.removeMessages(21);
								}
								while (service.handler
										.hasMessages(22)) {
									service.handler
											.removeMessages(22);
								}
								service.handler
										.sendEmptyMessageDelayed(
												22,
												3000L);
							} else {
								// Reached when the adapter is enabled but networkHelper reports no
								// connection; the server is still started, with the same 40
								// scheduling as the connected path.
								Logger.info("Daemon",
										"Is Wifi Cheat Mode?");
								if (!service.serverRunning) {
									service.apConnected = false;
									service.startServer();
									while (service.handler
											.hasMessages(40)) {
										service.handler
												.removeMessages(40);
									}
									if (service.jdns.getFun1() == 68085) {
										service.handler
												.sendEmptyMessageDelayed(
														40,
														600000L);
									}
								}
							}
						} else {
							if (!service.serverRunning) {
								service.apConnected = false;
								service.startServer();
								while (service.handler
										.hasMessages(40)) {
									service.handler
											.removeMessages(40);
								}
								if (service.jdns.getFun1() == 68085) {
									service.handler
											.sendEmptyMessageDelayed(
													40,
													600000L);
								}
							}
						}
					} else {
						// Adapter enabled with no connected network: the server is stopped and the
						// thread pauses 1000 ms.
						if (service.serverRunning) {
							service.apConnected = false;
							service.stopServer();
							while (service.handler
									.hasMessages(40)) {
								service.handler
										.removeMessages(40);
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		} else if (action
				.equals("com.hpplaysdk.happyplay.aw.REQEUST_STATUS")) {
			// Replies to a status request with mdns_open or mdns_close, chosen by mdnsPublished,
			// carrying deviceName under the SN key.
			Intent i = new Intent();
			if (service.mdnsPublished) {
				i.setAction("com.hpplaysdk.happyplay.aw.mdns_open");
			} else {
				i.setAction("com.hpplaysdk.happyplay.aw.mdns_close");
			}
			Bundle b = new Bundle();
			service.jdns.getFun1();
			b.putString("SN", service.deviceName);
			i.putExtras(b);
			service.sendBroadcast(i);
		} else if (action.equals(service.getApplicationContext().getPackageName()
				+ "com.hpplaysdk.jmdns.START")) {
			// START and STOP are prefixed with the app's own package name. START needs the mirror
			// server stopped and either a connected network or soft AP; both config flags are
			// reset before mainServer starts.
			if (!service.mirrorServerRunning) {
				if (service.networkConnected || service.softApEnabled) {
					service.config.hasMirrorService = false;
					service.config.mirrorStarted = false;
					Intent rtspSvrIntent = new Intent();
					rtspSvrIntent.setClass(service.context, mainServer.class);
					service.context.startService(rtspSvrIntent);
					service.mirrorServerRunning = true;
					// When mDNS is not running, old listeners are cleared and DNSSDEmbedded is
					// initialised with a DnssdListener over this receiver; otherwise mdns_open is
					// broadcast at once.
					if (!service.mdnsRunning) {
						DNSSDEmbedded.listeners.clear();
						DNSSDEmbedded.init(new DnssdListener(this));
					} else {
						Intent i = new Intent();
						i.setAction("com.hpplaysdk.happyplay.aw.mdns_open");
						Bundle b = new Bundle();
						service.jdns.getFun1();
						b.putString("SN", service.deviceName);
						i.putExtras(b);
						service.sendBroadcast(i);
					}
				}
			}
		} else if (action.equals(service.getApplicationContext().getPackageName()
				+ "com.hpplaysdk.jmdns.STOP")) {
			// Registrations are withdrawn in order: primary, secondary, then each enabled slot of
			// the ten, with each stopped slot marked not ready so REPUBLSH can register it again.
			// After a 500 ms pause DNSSDEmbedded.exit runs and mdns_close is broadcast; mainServer
			// is stopped even if mDNS was not running.
			if (service.mirrorServerRunning) {
				if (service.mdnsRunning) {
					Logger.info("Daemon", "Stop Mdnsd...");
					if (service.primaryServer != null) {
						service.primaryServer.stop();
					}
					if (service.secondaryServer != null) {
						service.secondaryServer.stop();
					}

					for (int i = 0; i < 10; i++) {
						if (service.config.slotFlags[i]) {
							if (service.targetServers[i] != null) {
								service.targetServers[i].stop();
								service.config.services[i].ready = false;
							}
						}
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					DNSSDEmbedded.exit();

					Intent i = new Intent();
					i.setAction("com.hpplaysdk.happyplay.aw.mdns_close");
					Bundle b = new Bundle();
					service.jdns.getFun1();
					b.putString("SN", service.deviceName);
					i.putExtras(b);
					service.sendBroadcast(i);
				}
				Intent rtspSvrintent = new Intent();
				rtspSvrintent.setClass(service.context, mainServer.class);
				service.context.stopService(rtspSvrintent);
				service.mirrorServerRunning = false;
			}
		} else if (action.equals("com.hpplaysdk.happyplay.DLNA_RENDER_START")) {
			// dlnaRunning is set before startService, so a repeated start request is ignored; a
			// connected network or soft AP is required.
			if (!service.dlnaRunning) {
				if (service.networkConnected || service.softApEnabled) {
					service.dlnaRunning = true;
					Intent startrender = new Intent();
					startrender.setClass(service.context, dlnaRender.class);
					service.context.startService(startrender);
				}
			}
		} else if (action.equals("com.hpplaysdk.happyplay.DLNA_RENDER_STOP")) {
			if (service.dlnaRunning) {
				// Page tracking is ended before dlnaRunning is cleared and dlnaRender stopped;
				// nothing happens unless DLNA is marked running.
				StatService.trackEndPage(service.context, "com.hpplay.dlna");
				service.dlnaRunning = false;
				Intent stoprender = new Intent();
				stoprender.setClass(service.context, dlnaRender.class);
				service.context.stopService(stoprender);
			}
		} else if (action.equals("com.hpplaysdk.RESTART_BONJOUR")) {
			service.handler.sendEmptyMessage(24);
		} else if (action.equals("com.hpplaysdk.devicename.CHANGED")) {
			// A stored 1 (also the default) marks the id as unset, and it is replaced once by a
			// random id in 100–998, since nextInt(899) yields 0–898.
			int value = service.prefs.getInt("device_init_id",
					1);
			if (value == 1) {
				Random rand = new Random();
				int newId = rand.nextInt(899) + 100;
				SharedPreferences.Editor editor = service.prefs.edit();
				editor.putInt("device_init_id", newId);
				editor.commit();
			}

			// The custom name pref wins, else config.defaultName; message 24 is then posted, as
			// for RESTART_BONJOUR.
			service.deviceName = service.prefs.getString(
					"happyplay_name_custom", service.config.defaultName);
			int selected = service.prefs.getInt(
					"happyplay_name_preference_index", 0);
			// An index of 1925 gives 1925 % 1920 = 5, then 5 % 16 = 5; results outside 0–5,
			// including negatives from a negative pref, become 0.
			int remainder = selected % 1920;
			int prefixIndex = remainder % 16;
			if (prefixIndex > 5 || prefixIndex < 0) {
				prefixIndex = 0;
			}
			String suffix = "";
			if (prefixIndex != 5) {
				service.deviceName = service.deviceName + suffix;
			}
			service.handler.sendEmptyMessage(24);
		} else if (action.equals("com.hpplaysdk.jmdns.REPUBLSH")) {
			// INDEX is 1-based. Missing extras or a missing INDEX (default 100) end handling, and
			// after decrementing only 0–9 proceed, so INDEX 1 maps to slot 0 and INDEX 11 becomes
			// 10 and is rejected.
			Bundle extra = intent.getExtras();
			if (extra == null) {
				return;
			}
			int index = extra.getInt("INDEX", 100);
			if (index == 100) {
				return;
			}
			index--;
			if (index < 0 || index > 9) {
				return;
			}
			// A slot is registered again only when it is enabled, mDNS is running and published,
			// and the slot is not ready. The new MdnsRegistrationListener uses the slot's data,
			// name, type, host and port, and ready is then set so a repeat request does nothing.
			if (service.config.slotFlags[index]) {
				if (service.mdnsRunning && service.mdnsPublished) {
					if (!service.config.services[index].ready) {
						TXTRecord txtRecord = new TXTRecord(
								service.config.services[index].data);
						service.targetServers[index] = new MdnsRegistrationListener(
								service, txtRecord,
								service.config.services[index].name,
								service.config.services[index].type,
								"", service.config.services[index].host,
								service.config.services[index].port);
						service.config.services[index].ready = true;
					}
				}
			}
		} else if (action.equals("com.hpplaysdk.jmdns.REOVE")) {
			// Uses the same 1-based INDEX checks, stops the slot's listener if present, and
			// disables the slot so later REPUBLSH and STOP skip it.
			Bundle extra = intent.getExtras();
			if (extra == null) {
				return;
			}
			int index = extra.getInt("INDEX", 100);
			if (index == 100) {
				return;
			}
			index--;
			if (index < 0 || index > 9) {
				return;
			}
			if (service.config.slotFlags[index]) {
				if (service.targetServers[index] != null) {
					service.targetServers[index].stop();
					service.config.services[index].ready = false;
				}
				service.config.slotFlags[index] = false;
			}
		}  else if ("com.hpplaysdk.SYNC_TO_DEVICE".equals(action)) {
			// STATUS defaults to true when the key is absent; with no extras the pref is left
			// unchanged.
			Bundle extra = intent.getExtras();
			if (extra != null) {
				boolean type = extra.getBoolean("STATUS",
						true);
				SharedPreferences.Editor editor = service.prefs.edit();
				editor.putBoolean("happyplay_enable_sync_to_device", type);
				editor.commit();
			}
		} else if (action.equals("com.hpplaysdk.SHOW_GDINFO")) {
			// This action and the next two only post 42, 43 and 41 for the service's handler to
			// act on.
			service.handler.sendEmptyMessage(42);
		} else if (action.equals("com.hpplaysdk.RESET_MDNSD")) {
			service.handler.sendEmptyMessage(43);
		} else if (action.equals("com.hpplaysdk.CHECK_FEATURES")) {
			service.handler.sendEmptyMessage(41);
		} else if (action.equals("com.hpplay.happyplay.usedebug")) {
			// Turns Logger output on; no branch here turns it off.
			Logger.setEnabled(true);
		} else if (action
				.equals("com.hpplaysdk.happyplay.aw.CHECK_MINI_APK_ENABLE")) {
			// This action and CHECK_DOWN_COMPLETEAPK share checkThreadStarted and checkThread, so
			// once either has run both are ignored. The swap runs under the Class object of
			// daemonService.instanceLock, and any earlier thread reference is dropped, not
			// stopped, before miniApkCheckTask starts.
			if (!service.checkThreadStarted) {
				synchronized (daemonService.instanceLock
						.getClass()) {
					if (service.checkThread != null) {
						service.checkThread = null;
						service.checkThread = new Thread(service.miniApkCheckTask);
						service.checkThread.start();
					} else {
						service.checkThread = new Thread(service.miniApkCheckTask);
						service.checkThread.start();
					}
				}
				service.checkThreadStarted = true;
			}
		} else if (action
				.equals("com.hpplaysdk.happyplay.MIRROR_STOP")) {
			// mirror stop needs no handling here
		} else if (action
				.equals("com.hpplay.complete_start")) {
			// This action and game_start stop the daemon service only when the channel is the
			// literal "1".
			if (AppConfig.channel.equals("1")) {
				service.stopSelf();
			}
		} else if (action
				.equals("com.hpplay.game_start")) {
			if (AppConfig.channel.equals("1")) {
				service.stopSelf();
			}
		} else if (action.equals(service.context.getPackageName())) {
			// An action equal to the bare package name is answered with a broadcast of that name
			// followed by "back".
			service.context.sendBroadcast(new Intent(
					service.context.getPackageName() + "back"));
		} else if (action
				.equals("com.hpplaysdk.happyplay.aw.DOWN_APK")) {
			// Each request starts a fresh ApkDownloader thread over this receiver, whether or not
			// one is already running.
			Thread downloader = new Thread(new ApkDownloader(this));
			downloader.start();
		} else if (action
				.equals("com.hpplaysdk.happyplay.aw.CHECK_DOWN_COMPLETEAPK")) {
			Bundle bd = intent.getExtras();
			// No type (no extras) matches none of DownloadCheckTask's types.
			service.apkType = bd != null ? bd.getString("isType", "") : "";
			// apkType is stored before the start-once check, so it is updated even when no new
			// thread runs; otherwise this mirrors CHECK_MINI_APK_ENABLE but runs
			// completeApkCheckTask.
			if (!service.checkThreadStarted) {
				synchronized (daemonService.instanceLock
						.getClass()) {
					if (service.checkThread != null) {
						service.checkThread = null;
						service.checkThread = new Thread(
								service.completeApkCheckTask);
						service.checkThread.start();
					} else {
						service.checkThread = new Thread(
								service.completeApkCheckTask);
						service.checkThread.start();
					}
				}
				service.checkThreadStarted = true;
			}
		}
	}
}
