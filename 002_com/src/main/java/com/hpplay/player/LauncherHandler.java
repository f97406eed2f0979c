/*
 * Drives a launcher's idle shutdown with two message codes. Code 5 checks whether any video,
 * audio, photo or mirror session is active, and then either finishes the launcher or re-arms
 * itself after delaySeconds. Code 6 counts currentDelay down once a second. Both codes go through
 * the launcher's handler, so every pending copy is cleared before re-arming to keep a single chain
 * of each.
 */
package com.hpplay.player;

import android.os.Handler;
import android.os.Message;

import com.hpplay.happyplay.AppConfig;
import com.hpplay.happyplay.Logger;

final class LauncherHandler extends Handler {
	private Launcher launcher;
	
	LauncherHandler(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void handleMessage(Message msg) {
    	
        switch (msg.what) {
            case 5:
                if (!launcher.appState.hasVideoSession
                    && !launcher.appState.hasAudioSession
                    && !launcher.appState.hasPhotoSession
                    && !launcher.appState.hasMirrorService) {
                    while (launcher.handler.hasMessages(5)) {
                    	launcher.handler.removeMessages(5);
                    }
                    while (launcher.handler.hasMessages(6)) {
                    	launcher.handler.removeMessages(6);
                    }
                    Logger.info("Launcher", "AirPlay Session Died, Should Finish");
                    launcher.finish();
                    return ;
                }else{
                	Logger.info("Launcher", "AirPlay Session Alive");
                }
                while (launcher.handler.hasMessages(5)) {
                	launcher.handler.removeMessages(5);
                }
                while (launcher.handler.hasMessages(6)) {
                	launcher.handler.removeMessages(6);
                }
                // Example with delaySeconds 4: currentDelay becomes 4, ticks at 1, 2, 3 and 4
                // seconds take it down to 0, and the next check runs at 4000 ms.
                launcher.currentDelay = launcher.delaySeconds;
                launcher.handler.sendEmptyMessageDelayed(6, 1000);
                launcher.handler.sendEmptyMessageDelayed(5, launcher.delaySeconds * 1000);
                // On this platform type and channel the launcher finishes right after the re-arm,
                // even while a session is alive.
                if (AppConfig.platformType == 1
                        && AppConfig.channel.equals("tcl")) {
                        Logger.debug("Launcher", "TCL wait 4s  finish!");
                        launcher.finish();
                    }
                break;
            case 6:
                launcher.currentDelay--;
                if(launcher.currentDelay>0){
                	launcher.handler.sendEmptyMessageDelayed(6, 1000);
                }
                break;
            default:
                break;
        }
    }
}
