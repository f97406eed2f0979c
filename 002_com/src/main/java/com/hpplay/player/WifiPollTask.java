package com.hpplay.player;

import java.util.TimerTask;

/**
 * Timer task that posts message 30 to the mirror's handler, giving one wifi-icon blink tick per
 * run.
 */
final class WifiPollTask extends TimerTask {
    private Mirror mirror;

    WifiPollTask(Mirror m) {
        mirror = m;
    }

    public final void run() {
        mirror.messageHandler.sendEmptyMessage(30);
    }
}
