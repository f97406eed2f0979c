/*
 * Ends the ad phase for AdActivity when it receives message 100. For LELINK sessions it broadcasts
 * a request to start the video play activity. Otherwise it passes the session's URL, start time
 * and type to the control channel and plays it. In both cases it then finishes the activity, and
 * other message codes are ignored.
 */
package com.hpplay.premium;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

final class AdActivityHandler extends Handler {
   private AdActivity activity;
   AdActivityHandler(AdActivity activity) {
      this.activity = activity;
   }
   @Override
   public final void handleMessage(Message message) {
      switch (message.what) {
      case 100:
         if (activity.type.equals("LELINK")) {
            Intent intent = new Intent(
                  "com.hpplay.happyplay.aw.START_VIDEOPLAYACTIVITY");
            activity.getApplicationContext().sendBroadcast(intent);
         } else {
            activity.control.setVideoUrl(activity.sessionId, activity.playUrl,
                  activity.startTime, activity.type, activity.clientName,
                  activity.config.eventListener);
            activity.control.play(activity.sessionId);
         }
         activity.finish();
         break;
      }
   }
}
