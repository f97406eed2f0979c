/*
 * Runs the mirror screen's timed work on one Handler, where each message code picks a branch. Many
 * branches re-post their own code with a delay to form polling loops: 1 and 31 every 2 s, 5 every
 * 200 ms, 7 every 500 ms, 8 every 20 ms while the pending flag holds, and 21 every second. Codes
 * 10 and 30 drive the same wifi-icon blink through blinkTicks. At tick 20, code 10 shrinks the
 * panel with an animation whose end listener starts loop 21. Every branch reads or writes fields
 * of the shared Mirror and its config.
 */
package com.hpplay.player;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.hpplay.happyplay.Logger;

final class MirrorHandler extends Handler {
    /**
     * Package-visible so WifiBackgroundListener and WifiWidthListener can reach the mirror through
     * this handler.
     */
    Mirror mirror;

    MirrorHandler(Mirror m) {
        mirror = m;
    }

    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Per-interval deltas of the stream counters, refreshed every 2 seconds
                int i = mirror.config.frameCount - mirror.lastRenderedFrames;
                mirror.renderedFramesDelta = i;
                // Clamps to 0 when a counter is below its stored last value. For example,
                // frameCount 5 after lastRenderedFrames 300 would give -295.
                if (i < 0) {
                    mirror.renderedFramesDelta = 0;
                }
                mirror.lastRenderedFrames = mirror.config.frameCount;
                i = mirror.config.receivedBytes - mirror.lastReceivedBytes;
                mirror.receivedBytesDelta = i;
                if (i < 0) {
                    mirror.receivedBytesDelta = 0;
                }
                mirror.lastReceivedBytes = mirror.config.receivedBytes;
                long l = mirror.config.receivedFrames - mirror.lastReceivedFrames;
                mirror.receivedFramesDelta = l;
                if (l < 0) {
                    mirror.receivedFramesDelta = 0;
                }
                mirror.lastReceivedFrames = mirror.config.receivedFrames;
                if (mirror.config.displayFrameRate) {
                    if (mirror.statsText.getVisibility() == View.INVISIBLE) {
                        mirror.statsText.setVisibility(View.VISIBLE);
                    }
                    // The interval is 2 s, so halving gives per-second rates. For example, 120
                    // received frames, 118 rendered and 409600 bytes show as "60/59/200K", since
                    // 409600 / 2048 = 200.
                    mirror.statsText.setText(new StringBuilder(String.valueOf(mirror.receivedFramesDelta / 2)).append("/").append(mirror.renderedFramesDelta / 2).append("/").append(mirror.receivedBytesDelta / 2048).append("K").toString());
                } else if (mirror.statsText.getVisibility() == View.VISIBLE) {
                    mirror.statsText.setVisibility(View.INVISIBLE);
                }
                // This re-post keeps the loop alive; removing message 1 from the queue stops it.
                mirror.messageHandler.sendEmptyMessageDelayed(1, 2000);
                return;
            case 3:
                // Reports the current video width, height and rotation from config to any receiver
                // of this broadcast, once per message 3.
                Intent intent = new Intent("com.hpplaysdk.happyplay.MIRROR_SIZE_CHANGED");
                Bundle b = new Bundle();
                b.putInt("WIDTH", mirror.config.videoWidth);
                b.putInt("HEIGHT", mirror.config.videoHeight);
                b.putInt("ROTATION", mirror.config.rotation);
                intent.putExtras(b);
                mirror.sendBroadcast(intent);
                return;
            case 5:
                // Polls every 200 ms while hasMirrorService is true and closes the screen the
                // first time it is false.
                if (!mirror.config.hasMirrorService) {
                    Logger.info("MirrorPlayer", "Mirror Session Died, Should Finish");
                    mirror.finish();
                    return;
                } else {
                    mirror.messageHandler.sendEmptyMessageDelayed(5, 200);
                    return;
                }
            case 6:
                // Does nothing when tipsImage is null; otherwise tipsDisabled alone decides its
                // visibility.
                if (mirror.tipsImage != null) {
                    if (!mirror.config.tipsDisabled) {
                        mirror.tipsImage.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        mirror.tipsImage.setVisibility(View.INVISIBLE);
                        return;
                    }
                } else {
                    return;
                }
            case 7:
                // Hides the loading bar once more than one frame has been rendered, and rechecks
                // every 500 ms until then.
                if (mirror.config.frameCount > 1) {
                    mirror.loadingBar.setVisibility(View.INVISIBLE);
                    return;
                } else {
                    mirror.messageHandler.sendEmptyMessageDelayed(7, 500);
                    return;
                }
            case 8:
                if (Mirror.isPendingFlagSet(mirror)) {
                    // Shows whole milliseconds by integer division, so 25700 shows "25MS" and
                    // values of 1000 or less show "0MS". The loop ends the first time the pending
                    // flag is clear.
                    if (mirror.config.latencyMicros > 1000) {
                        mirror.hintText.setText(new StringBuilder(String.valueOf(mirror.config.latencyMicros / 1000)).append("MS").toString());
                    } else {
                        mirror.hintText.setText("0MS");
                    }
                    mirror.messageHandler.sendEmptyMessageDelayed(8, 20);
                    return;
                }
                return;
            case 10:
                Log.e("MirrorPlayer", "!!!!!!!!!! SHOWPROMPTNET isShowNum=" + mirror.blinkTicks);
                // Ticks only while enabledFlag is set. If it is clear the message is dropped and
                // the loop ends.
                if (mirror.enabledFlag) {
                    mirror.blinkTicks++;
                    Mirror.enableKeyHandling(mirror, true);
                    mirror.netAlertMode = 3;
                    // At tick 20 the panel width animates over 1 s from its current width down to
                    // the icon's width. WifiWidthListener applies each value, and
                    // WifiBackgroundListener starts loop 21 at the end. removeMessages drops any
                    // queued 10, and returning here skips the re-post.
                    if (mirror.blinkTicks == 20) {
                        mirror.messageHandler.removeMessages(10);
                        ValueAnimator widthAnimator = ValueAnimator.ofInt(mirror.wifiPanel.getWidth(), mirror.wifiIcon.getWidth());
                        widthAnimator.setDuration(1000);
                        widthAnimator.addListener(new WifiBackgroundListener(this));
                        widthAnimator.addUpdateListener(new WifiWidthListener(this));
                        widthAnimator.start();
                        return;
                    }
                    if (mirror.blinkTicks < 20) {
                        mirror.wifiPanel.setVisibility(View.VISIBLE);
                        // Even ticks show wifi4.png and odd ticks wifi3.png, so the icon flips
                        // every 500 ms.
                        if (mirror.blinkTicks % 2 == 0) {
                            mirror.wifiIcon.setImageBitmap(mirror.loadAssetBitmap("wifi4.png"));
                        } else {
                            mirror.wifiIcon.setImageBitmap(mirror.loadAssetBitmap("wifi3.png"));
                        }
                    }
                    mirror.messageHandler.sendEmptyMessageDelayed(10, 500);
                    return;
                }
                return;
            case 11:
                // Thread.start throws IllegalThreadStateException on a thread already started, so
                // message 11 works once per fetchThread instance.
                mirror.fetchThread.start();
                return;
            case 12:
                mirror.finish();
                return;
            case 20:
                mirror.wifiTipText.setVisibility(View.GONE);
                mirror.wifiPanel.setVisibility(View.VISIBLE);
                return;
            case 21:
                // Levels 1 and 2 show a fixed icon and reset levelBlinkTicks, so level-3 blinking
                // always restarts from the same phase. Other levels leave the icon unchanged. The
                // loop repeats every second with no exit.
                mirror.netAlertMode = mirror.config.networkLevel;
                if (mirror.config.networkLevel == 1) {
                    mirror.wifiIcon.setImageBitmap(mirror.loadAssetBitmap("wifi1.png"));
                    mirror.levelBlinkTicks = 0;
                } else if (mirror.config.networkLevel == 2) {
                    mirror.wifiIcon.setImageBitmap(mirror.loadAssetBitmap("wifi2.png"));
                    mirror.levelBlinkTicks = 0;
                } else if (mirror.config.networkLevel == 3) {
                    mirror.levelBlinkTicks++;
                    if (mirror.levelBlinkTicks % 2 == 0) {
                        mirror.wifiIcon.setImageBitmap(mirror.loadAssetBitmap("wifi4.png"));
                    } else {
                        mirror.wifiIcon.setImageBitmap(mirror.loadAssetBitmap("wifi3.png"));
                    }
                }
                mirror.messageHandler.sendEmptyMessageDelayed(21, 1000);
                return;
            case 29:
                // Does the same key and alert setup as the first steps of codes 10 and 30, without
                // touching the icon or the tick count.
                Mirror.enableKeyHandling(mirror, true);
                mirror.netAlertMode = 3;
                return;
            case 30:
                Mirror.enableKeyHandling(mirror, true);
                mirror.netAlertMode = 3;
                // Code 30 arrives from WifiPollTask's timer rather than a self re-post, so ticks
                // advance at the timer's rate. At tick 20 the panel shrinks and the timer is
                // cancelled and cleared. Any 30 still queued after that only repeats the key
                // setup, because the count is then past 20.
                mirror.blinkTicks++;
                if (mirror.blinkTicks == 20) {
                    Mirror.shrinkWifiPanel(mirror);
                    if (mirror.netTimer != null) {
                        mirror.netTimer.cancel();
                        mirror.netTimer = null;
                    }
                }
                if (mirror.blinkTicks < 20) {
                    if (mirror.wifiPanel.getVisibility() != View.VISIBLE) {
                        mirror.wifiPanel.setVisibility(View.VISIBLE);
                    }
                    // bringToFront keeps the panel above its sibling views while it blinks.
                    mirror.wifiPanel.bringToFront();
                    if (mirror.blinkTicks % 2 == 0) {
                        mirror.wifiIcon.setImageBitmap(mirror.loadAssetBitmap("wifi4.png"));
                        return;
                    } else {
                        mirror.wifiIcon.setImageBitmap(mirror.loadAssetBitmap("wifi3.png"));
                        return;
                    }
                }
                return;
            case 31:
                // Track peak and accumulated per-interval counter deltas
                mirror.statIntervals++;
                // maxBandwidth and maxFps keep the largest single-interval increase of
                // receivedBytes and receivedFrames.
                if (mirror.maxBandwidth < mirror.config.receivedBytes - mirror.statBytesBase) {
                    mirror.maxBandwidth = mirror.config.receivedBytes - mirror.statBytesBase;
                }
                // While statBytesBase is still 0, the first interval feeds the maximum but not the
                // sum. For example, receivedBytes 0→500000→900000 gives maxBandwidth 500000 and
                // bandwidthSum 400000, while statIntervals counts both intervals.
                if (mirror.statBytesBase > 0) {
                    mirror.bandwidthSum += mirror.config.receivedBytes - mirror.statBytesBase;
                }
                mirror.statBytesBase = mirror.config.receivedBytes;
                if (mirror.maxFps < mirror.config.receivedFrames - mirror.statFramesBase) {
                    mirror.maxFps = mirror.config.receivedFrames - mirror.statFramesBase;
                }
                if (mirror.statFramesBase > 0) {
                    mirror.fpsSum += mirror.config.receivedFrames - mirror.statFramesBase;
                }
                mirror.statFramesBase = mirror.config.receivedFrames;
                // Repeating every 2 s makes the maxima and sums per 2-second interval.
                mirror.messageHandler.sendEmptyMessageDelayed(31, 2000);
                return;
            default:
                return;
        }
    }
}
