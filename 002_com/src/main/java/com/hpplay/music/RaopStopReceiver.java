/*
 * Forwards each broadcast it receives to the RTSPResponder it was built with; the filter it is
 * registered under decides which broadcasts those are.
 */
package com.hpplay.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes each received intent to handlePlaybackIntent of the responder given at
 * construction.
 */
public class RaopStopReceiver extends BroadcastReceiver
{
    private RTSPResponder responder;

    public RaopStopReceiver(RTSPResponder r) {
        this.responder = r;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.responder.handlePlaybackIntent(intent);
    }
}
