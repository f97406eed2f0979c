package com.hpplay.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes each received intent to RTSPResponder.access$000, together with the responder given at
 * construction.
 */
public class RTSPResponder$PlaybackReceiver extends BroadcastReceiver
{
    private RTSPResponder responder;

    public RTSPResponder$PlaybackReceiver(RTSPResponder r) {
        this.responder = r;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        RTSPResponder.access$000(this.responder, intent);
    }
}
