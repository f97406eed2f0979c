/*
 * Reacts to system network broadcasts and the app's own control intents by starting and stopping
 * the shared daemonService's server, its DNS-SD publishing, its DLNA renderer and its per-slot
 * custom mDNS registrations. onReceive reads and writes flags kept on the service (serverRunning,
 * wifiConnected, apConnected, flagR, airplayRunning, mdnsActive, dlnaRunning), so each branch
 * decides from state left by earlier broadcasts. Delayed work goes to service.handler as numbered
 * messages, and each is purged before it is queued so only one copy is ever pending. DNS-SD
 * startup is asynchronous: DNSSDEmbedded.init reports back through MdnsListener, which sets
 * mdnsActive and publishes the configured services.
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
import android.os.Bundle;

import com.apple.dnssd.DNSSDEmbedded;
import com.apple.dnssd.TXTRecord;

/**
 * Every branch dereferences the held service without a null check, so it must be constructed with
 * a non-null service.
 */
final class DaemonReceiver extends BroadcastReceiver {


    /**
     * Package-visible because MdnsListener reaches the service through receiver.service.
     */
    daemonService service = null;

    DaemonReceiver(daemonService ser) {
        service = ser;
    }

    /**
     * Dispatches on the action string and logs it; unmatched actions do nothing. Most branches
     * return early once the wanted state already holds, so repeated broadcasts do not restart
     * running components.
     */
    public final void onReceive(Context context, Intent intent) {
        String action = null;
        action = intent.getAction();
        // A null action returns before logging and before any equals call.
        if (action == null) return;
        AppLog.debug("Daemon", action);

        if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(intent.getAction())) {
            String isSoftap;
            String st;
            // Only an exact "false" (any case) for the isSoftap key ends handling here; any other
            // value goes on to check the enable key.
            isSoftap = service.serviceController.GetFun50("net.p2p.isSoftap");
            if (isSoftap.equalsIgnoreCase("false")) {
                return;
            }
            st = service.serviceController.GetFun50("net.p2p.softap.enable");
            // A value that is neither "true" nor "false" matches neither arm, so the broadcast
            // changes nothing.
            if (st.equalsIgnoreCase("true")) {
                AppLog.info("Daemon", "net.p2p.softap.enable");
                service.serviceHelper.setP2pEnabled(true);
                service.apConnected = true;
                if (service.serverRunning == false) {
                    service.startServer();
                }
                return;
            } else if (st.equalsIgnoreCase("false")) {
                AppLog.info("Daemon", "net.p2p.softap.disable");
                service.serviceHelper.setP2pEnabled(false);
                service.apConnected = false;
                // Losing the soft AP stops the server only when WifiManager returns no connection
                // info; while an info object exists the server keeps running.
                if (service.serverRunning == true) {
                    WifiInfo info = service.wifiManager.getConnectionInfo();
                    if (info != null) {
                        AppLog.debug("Daemon", "Wifi Is Alive");
                        return;
                    } else {
                        service.stopServer();
                    }
                }
                return;
            }
        } else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
            int is_state = 0;
            is_state = NetworkAddressHelper.getWifiApState(service.wifiManager);
            // 10, 11 and 14: AP disabling, disabled or failed; 13: AP enabled
            if (is_state == 10 || is_state == 11 || is_state == 14) {
                // Stops only when flagR is set, and clears it first, so a repeated disabled
                // broadcast does nothing; AP states other than those listed are ignored.
                if (service.serverRunning && service.flagR) {
                    service.flagR = false;
                    AppLog.debug("Daemon", "[AP] disconnected");
                    service.stopServer();
                    // removeMessages drops every queued copy; the loop repeats until hasMessages
                    // reports none, so no pending 40 survives the stop.
                    while (service.handler.hasMessages(40)) {
                        service.handler.removeMessages(40);
                    }

                    return;
                }
            } else if (is_state == 13) {
                // Purging both 21 and 22 before queueing 21 three seconds out collapses a burst of
                // AP-enabled broadcasts into one pending message and cancels any 22 queued by the
                // Wi-Fi path.
                while (service.handler.hasMessages(21)) {
                    service.handler.removeMessages(21);
                }
                while (service.handler.hasMessages(22)) {
                    service.handler.removeMessages(22);
                }
                service.handler.sendEmptyMessageDelayed(21, 3000);
                return;
            }
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // No active network at all stops the server whichever interface it was on, and drops
            // its pending 40.
            NetworkInfo info = service.connectivityManager.getActiveNetworkInfo();
            if (info == null) {
                if (service.serverRunning) {
                    AppLog.debug("Daemon", "Null Active Network Info,Stopped Server");
                    service.stopServer();
                    while (service.handler.hasMessages(40)) {
                        service.handler.removeMessages(40);
                    }
                } else {
                    AppLog.debug("Daemon", "Null Active Network Info");
                }
                return;
            }
            // MMS and SUPL share the MOBILE label; only the ETHERNET and WIFI labels drive the
            // logic below, so other types only update wifiConnected.
            String nettype = "[unknown]";
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                nettype = "[WIFI]";
            } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                nettype = "[ETHERNET]";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                nettype = "[MOBILE]";
            } else if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                nettype = "[BLUETOOTH]";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI) {
                nettype = "[MOBILE_HIPRI]";
            } else if (info.getType() == ConnectivityManager.TYPE_WIMAX) {
                nettype = "[WIMAX]";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE_MMS) {
                nettype = "[MOBILE]";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE_SUPL) {
                nettype = "[MOBILE]";
            }

            if (info.isConnected()) {
                AppLog.debug("Daemon", "" + info.getTypeName() + " connected");
                // wifiConnected records whether the active network of any type is connected; the
                // Ethernet and Wi-Fi branches below both test it.
                service.wifiConnected = true;

            } else {
                AppLog.debug("Daemon", "" + info.getTypeName() + " disconnected");
                service.wifiConnected = false;
            }

            if (nettype.equals("[ETHERNET]")) {
                // Ethernet is first marked enabled and network info refreshed; if the link is not
                // connected it is marked disabled and refreshed a second time.
                service.serviceHelper.setEthernetEnabled(true);
                service.serviceHelper.updateNetworkInfo();
                if (service.wifiConnected) {
                    if (!service.serverRunning) {
                        service.startServer();
                        service.flagR = false;
                        while (service.handler.hasMessages(40)) {
                            service.handler.removeMessages(40);
                        }
                        // Message 40 is armed only when getFun1 returns 68085, at 1000*60*10 =
                        // 600000 ms (ten minutes) after the server starts; for any other value
                        // nothing is queued after the purge.
                        if (service.serviceController.getFun1() == 68085) {
                            service.handler.sendEmptyMessageDelayed(40, 1000 * 60 * 10);
                        }
                    } else {
                        return;
                    }
                } else {
                    service.serviceHelper.setEthernetEnabled(false);
                    service.serviceHelper.updateNetworkInfo();
                    if (service.serverRunning) {
                        service.stopServer();
                        while (service.handler.hasMessages(40)) {
                            service.handler.removeMessages(40);
                        }
                    } else {
                        return;
                    }
                }
            } else if (nettype.equals("[WIFI]")) {
                int state = 0;
                // The adapter state is read apart from info.isConnected, so the branches below
                // combine both.
                state = service.wifiManager.getWifiState();
                AppLog.debug("Daemon", "getWifiState=" + state + "," + service.serverRunning);

                if (state == WifiManager.WIFI_STATE_UNKNOWN) {
                    AppLog.debug("Daemon", "" + info.getTypeName() + " unkown");
                    service.updateWifiState(false);

                    if (service.serverRunning) {
                        service.stopServer();
                        while (service.handler.hasMessages(40)) {
                            service.handler.removeMessages(40);
                        }

                    }

                } else if (state == WifiManager.WIFI_STATE_DISABLING) {

                    AppLog.debug("Daemon", "" + info.getTypeName() + " disabling");
                    service.updateWifiState(false);

                    if (service.serverRunning) {
                        service.stopServer();
                        while (service.handler.hasMessages(40)) {
                            service.handler.removeMessages(40);
                        }

                    }

                } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                    AppLog.debug("Daemon", "" + info.getTypeName() + " disabled");
                    service.updateWifiState(false);
                    // With the adapter reported disabled but the active network connected, the
                    // server is started instead; when both flags are true, or both false, nothing
                    // changes.
                    if (service.serverRunning && !service.wifiConnected) {
                        service.stopServer();
                        while (service.handler.hasMessages(40)) {
                            service.handler.removeMessages(40);
                        }
                    } else if (service.wifiConnected && !service.serverRunning) {
                        service.startServer();
                        service.flagR = false;
                        while (service.handler.hasMessages(40)) {
                            service.handler.removeMessages(40);
                        }
                        if (service.serviceController.getFun1() == 68085) {
                            service.handler.sendEmptyMessageDelayed(40, 1000 * 60 * 10);
                        }

                    }

                    // Pauses this receiver for 500 ms only while airplayRunning is set; an
                    // interrupt is logged and otherwise ignored.
                    if (service.airplayRunning) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (state == WifiManager.WIFI_STATE_ENABLING) {
                    // ENABLING only logs and changes no state.
                    AppLog.debug("Daemon", "" + info.getTypeName() + " enabling");
                } else if (state == WifiManager.WIFI_STATE_ENABLED) {
                    AppLog.debug("Daemon", "" + info.getTypeName() + " enabled");
                    service.updateWifiState(true);
                    if (service.wifiConnected) {
                        WifiInfo winfo = service.wifiManager.getConnectionInfo();
                        if (winfo != null) {
                            AppLog.debug("Daemon", "BSSID=" + winfo.getBSSID());
                            AppLog.debug("Daemon", "rssi=" + winfo.getRssi());
                        }
                        // Network info is refreshed before isConnected is asked. If the helper
                        // still sees no connection, 21 and 22 are purged, 22 is queued three
                        // seconds out, and the server is left untouched.
                        service.serviceHelper.updateNetworkInfo();
                        if (!service.serviceHelper.isConnected()) {
                            while (service.handler.hasMessages(21)) {
                                service.handler.removeMessages(21);
                            }
                            while (service.handler.hasMessages(22)) {
                                service.handler.removeMessages(22);
                            }
                            service.handler.sendEmptyMessageDelayed(22, 3000);

                            return;
                        }
                        if (!service.serverRunning) {
                            // flagR is reset whenever a network event starts the server; only the
                            // AP-disabled branch tests it.
                            service.flagR = false;
                            service.startServer();
                            while (service.handler.hasMessages(40)) {
                                service.handler.removeMessages(40);
                            }
                            if (service.serviceController.getFun1() == 68085) {
                                service.handler.sendEmptyMessageDelayed(40, 1000 * 60 * 10);
                            }
                        } else {
                            return;
                        }

                    } else {
                        // Adapter enabled but active network disconnected: stop the server, purge
                        // 40, then sleep 1000 ms on this thread.
                        if (service.serverRunning) {
                            service.flagR = false;
                            service.stopServer();
                            while (service.handler.hasMessages(40)) {
                                service.handler.removeMessages(40);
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
        } else if (action.equals("com.hpplaysdk.happyplay.aw.REQEUST_STATUS")) {

            // Answers a status request with mdns_open or mdns_close chosen by flagX, carrying
            // deviceName under the SN extra.
            Intent i = new Intent();
            if (service.flagX) {
                i.setAction("com.hpplaysdk.happyplay.aw.mdns_open");
            } else {
                i.setAction("com.hpplaysdk.happyplay.aw.mdns_close");
            }
            Bundle b = new Bundle();
            service.serviceController.getFun1();
            b.putString("SN", service.deviceName);
            i.putExtras(b);
            service.sendBroadcast(i);

        } else if (action.equals("com.hpplaysdk.jmdns.START")) {
            // Skipped when airplay is already running or when neither Wi-Fi nor the soft AP is
            // connected; the ready flags are cleared before the main service is started.
            if (service.airplayRunning) {
                return;
            }
            if (service.wifiConnected || service.apConnected) {
                service.config.airplayReady = false;
                service.config.raopReady = false;
                service.serviceController.startMainService(String.valueOf(service.serviceId));
                service.airplayRunning = true;
                // When DNS-SD is not up, stale listeners are cleared and init gets a fresh
                // MdnsListener whose onStart publishes later; when it is already up, mdns_open is
                // broadcast at once without registering again.
                if (!service.mdnsActive) {
                    DNSSDEmbedded.listeners.clear();
                    DNSSDEmbedded.init(new MdnsListener(this));
                } else {
                    Intent i = new Intent();
                    i.setAction("com.hpplay.happyplay.aw.mdns_open");
                    Bundle b = new Bundle();
                    service.serviceController.getFun1();
                    b.putString("SN", service.deviceName);
                    i.putExtras(b);
                    service.sendBroadcast(i);
                }
            }
        }
        else if (action.equals("com.hpplaysdk.jmdns.STOP")) {

            // Order: airplay, raop, then each enabled custom slot 0 to 9, then DNSSDEmbedded.exit.
            // mdnsActive is left to MdnsListener.onEnd, and the main service is stopped and
            // airplayRunning cleared even if DNS-SD was never active.
            if (!service.airplayRunning) {
                return;
            }
            if (service.mdnsActive) {
                int i;

                AppLog.debug("Daemon", "Stop Mdnsd...");
                if (service.airplayService != null) {
                    service.airplayService.stop();
                }
                if (service.raopService != null) {
                    service.raopService.stop();
                }
                // The bound of 10 matches the slot range that REPUBLSH and REOVE accept.
                for (i = 0; i < 10; i++) {
                    if (service.config.customServiceEnabled[i]) {
                        if (service.customServices[i] != null) {
                            service.customServices[i].stop();
                        }
                    }
                }
                DNSSDEmbedded.exit();
                Intent e = new Intent();
                e.setAction("com.hpplay.happyplay.aw.mdns_close");
                Bundle b = new Bundle();
                service.serviceController.getFun1();
                b.putString("SN", service.deviceName);
                e.putExtras(b);
                service.sendBroadcast(e);
            }

            service.serviceController.stopMainService(String.valueOf(service.serviceId));
            service.airplayRunning = false;
        } else if (action.equals("com.hpplaysdk.happyplay.DLNA_RENDER_START")) {
            if (service.dlnaRunning) {
                return;
            }
            // DLNA starts only with a Wi-Fi or soft-AP link; otherwise dlnaRunning stays false, so
            // a later START tries again.
            if (service.wifiConnected || service.apConnected) {
                service.serviceController.startDLNA_DMRService();
                service.dlnaRunning = true;
            }
        } else if (action.equals("com.hpplaysdk.happyplay.DLNA_RENDER_STOP")) {
            if (!service.dlnaRunning) {
                return;
            }
            service.serviceController.stopDLNA_DMRService();
            service.dlnaRunning = false;
        } else if (action.equals("com.hpplaysdk.RESTART_BONJOUR")) {
            // The restart is handed to handler message 24, so it runs on the handler's looper
            // thread rather than inside onReceive.
            service.handler.sendEmptyMessage(24);
            return;
        } else if (action.equals("com.hpplaysdk.devicename.CHANGED")) {
            // Reloads the name from prefs, falling back to the config default, then queues the
            // same message 24 as RESTART_BONJOUR.
            service.deviceName = service.prefs.getString("happyplay_name_custom", service.config.defaultDeviceName);
            service.handler.sendEmptyMessage(24);
        } else if (action.equals("com.hpplaysdk.jmdns.REPUBLSH")) {
            Bundle b = intent.getExtras();
            if (b == null) return;
            // INDEX is 1-based, and 100 is the default that marks a missing extra. Example: INDEX
            // 1 maps to slot 0 and 10 to slot 9, while 0 or 11 become -1 or 10 and are rejected.
            int index = b.getInt("INDEX", 100);

            if (index == 100) return;
            index--;
            if (index < 0 || index > 9) return;
            // Only config-enabled slots are rebuilt: any old registration is stopped, and a new
            // MdnsRegistration built from the slot's stored txtData, name, type, domain and port
            // replaces it; an empty slot is filled fresh.
            if (service.config.customServiceEnabled[index]) {
                if (service.customServices[index] != null) {
                    service.customServices[index].stop();
                }
                TXTRecord txt1 = new TXTRecord(service.config.customServiceInfo[index].txtData);
                service.customServices[index] = new MdnsRegistration(service, txt1,
                        service.config.customServiceInfo[index].serviceName,
                        service.config.customServiceInfo[index].regType,
                        service.config.customServiceInfo[index].domain, "",
                        service.config.customServiceInfo[index].port);
            }
            return;
        } else if (action.equals("com.hpplaysdk.jmdns.REOVE")) {
            Bundle b = intent.getExtras();
            if (b == null) return;
            int index = b.getInt("INDEX", 100);

            if (index == 100) return;
            index--;
            if (index < 0 || index > 9) return;
            // Stops and nulls an enabled slot, so the STOP loop later skips it; disabled slots are
            // left alone.
            if (service.config.customServiceEnabled[index]) {
                if (service.customServices[index] != null) {
                    service.customServices[index].stop();
                    service.customServices[index] = null;
                }
            }
        } else if (action.equals("com.hpplaysdk.SYNC_TO_DEVICE")) {
            Bundle b = null;
            b = intent.getExtras();
            if (b == null) return;
            boolean flag = true;
            // STATUS defaults to true when absent; commit writes the preference synchronously.
            flag = b.getBoolean("STATUS", true);
            SharedPreferences.Editor sp = service.prefs.edit();
            sp.putBoolean("happyplay_enable_sync_to_device", flag);
            sp.commit();
        } else if (action.equals("com.hpplaysdk.SHOW_GDINFO")) {
            // Queues handler message 42 with no data.
            service.handler.sendEmptyMessage(42);
        }
    }


}
