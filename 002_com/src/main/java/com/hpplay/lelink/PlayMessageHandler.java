package com.hpplay.lelink;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.hpplay.happyplay.Logger;
import com.hpplay.happyplay.StatReporter;

/**
 * 播放消息处理
 * 
 */
final class PlayMessageHandler extends Handler {
    private LeLinkService service;

    PlayMessageHandler(LeLinkService leLinkService) {
        this.service = leLinkService;
    }

    /**
     * Message codes are 110 for delayed play, 111 for delayed stop and 112 for player exit. Other
     * codes are ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 110: // delayed play
            PowerManager pom = (PowerManager) service.appContext
                    .getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, not only keeps
            // it on. The lock is released at once, so it only wakes the screen.
            PowerManager.WakeLock wl = pom
                    .newWakeLock(
                            PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    | PowerManager.FULL_WAKE_LOCK, "123");
            wl.acquire();
            wl.release();
            Logger.info("LeLinkService", "DELAYPLAY...");
            StatReporter.getInstance().reportAction("6", service.pendingTag);
            service.newPlayFlag = false;
            break;
        case 111: // delayed stop
            Logger.info("LeLinkService", "DELAYSTOP...");
            StatReporter.getInstance().reportAction("8", service.pendingTag);
            break;
        case 112: // player exit
            // The URL is cleared first, so onPlayerExit sees no current URL.
            service.playbackState.videoPlayUrl = "";
            service.onPlayerExit();
            break;
        default:
        }
    }
}
