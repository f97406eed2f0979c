/*
 * Drives the mirror screen's periodic work on its handler: a 2 s stats refresh, a 1 s watchdog and
 * a size-change broadcast.
 */
package com.hpplay.player;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.hpplay.happyplay.AppLog;

final class MirrorHandler extends Handler {
  private Mirror mirror;

  MirrorHandler(Mirror m) {
    mirror = m;
  }

  public final void handleMessage(Message msg) {
    switch (msg.what) {
    case 1:
      // Each counter's change since the last tick is clamped at 0, so a counter that falls back
      // counts as no change.
      mirror.audioBitrateDelta =
          mirror.state.audioBitrate - mirror.lastAudioBitrate;
      if (mirror.audioBitrateDelta < 0)
        mirror.audioBitrateDelta = 0;
      mirror.lastAudioBitrate = mirror.state.audioBitrate;
      mirror.videoHeightDelta = mirror.state.videoHeight - mirror.lastVideoHeight;
      if (mirror.videoHeightDelta < 0)
        mirror.videoHeightDelta = 0;
      mirror.lastVideoHeight = mirror.state.videoHeight;
      mirror.rotationDelta = mirror.state.rotationAngle - mirror.lastRotation;
      if (mirror.rotationDelta < 0L) {
        mirror.rotationDelta = 0L;
      }
      mirror.lastRotation = mirror.state.rotationAngle;
      if (mirror.state.scanning) {
        if (mirror.statsView.getVisibility() == View.INVISIBLE) {
          mirror.statsView.setVisibility(View.VISIBLE);
        }
        // The ticks are 2 s apart, so /2 gives a per-second figure, and /2048 gives per-second
        // thousands; for example, a height delta of 4096000 shows as 2000K.
        mirror.statsView.setText(String.valueOf(
            mirror.rotationDelta / 2L)
            + "/" +
            mirror.audioBitrateDelta / 2 + "/" +
            mirror.videoHeightDelta / 2048 + "K");
      } else if (mirror.statsView.getVisibility() == View.VISIBLE) {
        mirror.statsView.setVisibility(View.INVISIBLE);
      }

      mirror.handler.sendEmptyMessageDelayed(1, 2000L);
      break;
    case 5:
      // The watchdog reposts itself each second while hasVideo holds, and finishes the activity as
      // soon as it is false.
      if (mirror.state.hasVideo)
        mirror.handler.sendEmptyMessageDelayed(5, 1000L);
      else {
        AppLog.b("MirrorPlayer", "Mirror Session Died, Finish");
        mirror.finish();
      }
      break;
    case 3:
      // Sends WIDTH from seqNo, HEIGHT from maxRetries and ROTATION from bufferSize in the state.
      Intent localIntent = new Intent(
          "com.hpplaysdk.happyplay.MIRROR_SIZE_CHANGED");
      Bundle localBundle = new Bundle();
      localBundle.putInt("WIDTH", mirror.state.seqNo);
      localBundle.putInt("HEIGHT", mirror.state.maxRetries);
      localBundle.putInt("ROTATION", mirror.state.bufferSize);
      localIntent.putExtras(localBundle);
      mirror.sendBroadcast(localIntent);
    }
  }
}
