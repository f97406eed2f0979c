/*
 * Starts or stops daemonService in response to two custom broadcast actions; null intents and all
 * other actions are ignored.
 */
package com.hpplay.happyplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class bootBroadcast extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
    	if (intent == null)
    		return;

    	String action = intent.getAction();

    	if ("com.hpplaysdk.happyplay.START_SERVICE".equals(action)) {
    		Intent i = new Intent();
    	    i.setClass(context, daemonService.class);
    	    // FLAG_FROM_BACKGROUND marks the start request as coming from a background operation
    	    // rather than from the user.
    	    i.setFlags(Intent.FLAG_FROM_BACKGROUND);
    	    context.startService(i);
		}
    	else if ("com.hpplaysdk.happyplay.STOP_SERVICE".equals(action)) {
    		Intent i = new Intent();
    		i.setClass(context, daemonService.class);
    	    context.stopService(i);
		}
    }
}
