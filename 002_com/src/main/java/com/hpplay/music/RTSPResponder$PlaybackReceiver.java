package com.hpplay.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes each received intent to handlePlaybackIntent of the responder given at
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
        this.responder.handlePlaybackIntent(intent);
    }
}
