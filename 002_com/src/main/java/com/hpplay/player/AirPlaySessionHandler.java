/*
 * Keeps the launcher alive only while a session is active, using two message codes posted to
 * launcher.handler. Code 5 is a check repeated every 30 s: while any of the airplay, mirror, DLNA
 * or photo flags is set, it resets a 30-second countdown and reschedules itself, and once all four
 * are clear it finishes the launcher. Code 6 is a one-second tick that counts the on-screen number
 * down.
 */
package com.hpplay.player;

import android.os.Handler;
import android.os.Message;

import com.hpplay.happyplay.Logger;

final class AirPlaySessionHandler extends Handler {
    private Launcher launcher;

    AirPlaySessionHandler(Launcher aLauncher) {
        this.launcher = aLauncher;
    }

    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 5:
                if (launcher.appState.airplayActive || launcher.appState.mirrorActive || launcher.appState.dlnaActive || launcher.appState.photoActive) {
                    Logger.info("Launcher", "AirPlay Session Alive");
                    // Clears pending checks and ticks first, so only one check and one tick chain
                    // run after each reset.
                    while (launcher.handler.hasMessages(5)) {
                        launcher.handler.removeMessages(5);
                    }
                    while (launcher.handler.hasMessages(6)) {
                        launcher.handler.removeMessages(6);
                    }

                    // The tick and the check are scheduled together. For example, ticks show 29,
                    // 28 and so on down to 1 at 29 s, and at 30 s the count hits 0 and the text is
                    // blanked as the next check runs.
                    launcher.countdownSeconds = 30;
                    launcher.handler.sendEmptyMessageDelayed(6, 1000);
                    launcher.countdownText.setText("  " + launcher.countdownSeconds + "  ");
                    launcher.handler.sendEmptyMessageDelayed(5, 30000);

                } else {
                    // Both chains are stopped before finish() so no further tick or check runs
                    // against the finishing launcher.
                    while (launcher.handler.hasMessages(5)) {
                        launcher.handler.removeMessages(5);
                    }
                    while (launcher.handler.hasMessages(6)) {
                        launcher.handler.removeMessages(6);
                    }
                    Logger.info("Launcher", "AirPlay Session Died, Should Finish");
                    launcher.finish();
                }
                return;
            case 6:
                launcher.countdownSeconds = launcher.countdownSeconds - 1;
                // The tick reposts itself only while the count is above zero, which ends the chain
                // on its own.
                if (launcher.countdownSeconds > 0) {
                    launcher.handler.sendEmptyMessageDelayed(6, 1000);
                    launcher.countdownText.setText("  " + launcher.countdownSeconds + "  ");
                } else {
                    launcher.countdownText.setText("");
                }
                return;
        }
    }
}
