/*
 * Listens for connectivity broadcasts and sends a custom mirror-network-change broadcast when both
 * the Wi-Fi and Ethernet states are known and exactly one of them is connected.
 */
package com.hpplay.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetChangeReceiver extends BroadcastReceiver {
    /**
     * Latest states, overwritten on every broadcast; null when the device reports no network of
     * that type.
     */
    NetworkInfo.State wifiState;
    NetworkInfo.State ethernetState;

    public NetChangeReceiver() {
        this.wifiState = null;
        this.ethernetState = null;
    }

    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null for network types the device does not have
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo ethernetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        this.wifiState = wifiInfo != null ? wifiInfo.getState() : null;
        this.ethernetState = ethernetInfo != null ? ethernetInfo.getState() : null;
        // The two branches together broadcast only when both states are non-null and exactly one
        // is CONNECTED. For example, Wi-Fi CONNECTED with Ethernet DISCONNECTED broadcasts, and so
        // does the reverse. Both connected, or neither, sends nothing.
        if (this.wifiState == null || this.ethernetState == null || NetworkInfo.State.CONNECTED == this.wifiState || NetworkInfo.State.CONNECTED != this.ethernetState) {
            if (this.wifiState != null && this.ethernetState != null && NetworkInfo.State.CONNECTED == this.wifiState && NetworkInfo.State.CONNECTED != this.ethernetState) {
                context.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.MIRROR_NET_CHANGE"));
            }
        } else {
            context.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.MIRROR_NET_CHANGE"));
        }
    }
}
