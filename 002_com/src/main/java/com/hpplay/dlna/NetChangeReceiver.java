package com.hpplay.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetChangeReceiver extends BroadcastReceiver {
    NetworkInfo.State wifiState;
    NetworkInfo.State EthernetState;

    public NetChangeReceiver() {
        this.wifiState = null;
        this.EthernetState = null;
    }

    /**
     * Sends MIRROR_NET_CHANGE only when both states are known and exactly one of Wi-Fi and
     * Ethernet is CONNECTED. If either state is null, or both or neither are connected, nothing is
     * sent.
     */
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        // getNetworkInfo returns null for network types the device does not have
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(1);
        NetworkInfo ethernetInfo = connectivityManager.getNetworkInfo(9);
        // The fields hold only the states read on the latest broadcast.
        this.wifiState = wifiInfo != null ? wifiInfo.getState() : null;
        this.EthernetState = ethernetInfo != null ? ethernetInfo.getState() : null;
        if (this.wifiState == null || this.EthernetState == null || NetworkInfo.State.CONNECTED == this.wifiState || NetworkInfo.State.CONNECTED != this.EthernetState) {
            if (this.wifiState != null && this.EthernetState != null && NetworkInfo.State.CONNECTED == this.wifiState && NetworkInfo.State.CONNECTED != this.EthernetState) {
                context.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.MIRROR_NET_CHANGE"));
            } else if (this.wifiState != null && this.EthernetState != null && NetworkInfo.State.CONNECTED != this.wifiState) {
                NetworkInfo.State state = NetworkInfo.State.CONNECTED;
            }
        } else {
            context.sendBroadcast(new Intent("com.hpplaysdk.happyplay.aw.MIRROR_NET_CHANGE"));
        }
    }
}
