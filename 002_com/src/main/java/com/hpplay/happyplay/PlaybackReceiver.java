/*
 * Bridges Android broadcasts into mainServer. The receiver keeps the server passed at construction
 * and hands each intent to it, so the filter it is registered with alone decides what arrives.
 */
package com.hpplay.happyplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards every received intent unchanged to mainServer.handleIntent together with the stored
 * server. No action filtering happens here.
 */
public class PlaybackReceiver extends BroadcastReceiver {
    private mainServer server;

    public PlaybackReceiver(mainServer server) {
        this.server = server;
    }

    public void onReceive(Context context, Intent intent) {
        server.handleIntent(intent);
    }
}
