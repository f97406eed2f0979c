/*
 * Builds a play URL from the text returned by Mirror.fetchTvNetwork and stores it in the mirror
 * config with start time "0". It then broadcasts the start request and queues message 12, which
 * MirrorHandler handles by finishing the mirror.
 */
package com.hpplay.player;

import android.content.Intent;

final class GameStartRunnable implements Runnable {
    private Mirror mirror;

    GameStartRunnable(Mirror mi) {
        mirror = mi;
    }

    public final void run() {
        String tvInfo = Mirror.fetchTvNetwork();
        String[] strs = tvInfo.split("http");
        mirror.config.videoPlayUrl = new StringBuilder("http").append(strs[1]).toString();
        mirror.config.videoPlayStartTime = "0";
        mirror.getApplicationContext().sendBroadcast(new Intent("com.hpplay.happyplay.aw.START_VIDEOPLAYACTIVITY_FOR_GAME"));
        mirror.messageHandler.sendEmptyMessageDelayed(12, 0);
    }
}
