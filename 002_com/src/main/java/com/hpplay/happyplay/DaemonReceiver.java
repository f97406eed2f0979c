/*
 * Handles broadcasts for the daemon service: answers status queries, stops the service on stop
 * requests, and records another daemon's reported status in service.statusFlag.
 */
package com.hpplay.happyplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DaemonReceiver extends BroadcastReceiver {
	private daemonService service;

	DaemonReceiver(daemonService service) {
		this.service=service;
	}
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Intents without an action are ignored.
		if (action == null) {
			return;
		}
		if(action.equals("com.hpplay.happyplay.daemonQuery")){
			Intent daemonStatusIntent=new Intent("com.hpplay.happyplay.daemonStatus");
			daemonStatusIntent.putExtra("STATUS", true);
			service.sendBroadcast(daemonStatusIntent);
		}else if(action.equals("com.hpplaysdk.happyplay.StopDaemon")){
			service.stopSelf();
		}else if(action.equals("com.hpplayprivatesdk.happyplay.StopDaemon")){
			// The private-SDK stop only applies in the ".aw" package while the "game" process is
			// running; otherwise nothing happens.
			if(service.context.getPackageName().equals("com.hpplay.happyplay.aw")){
				if(service.isProcessRunning("com.hpplay.happyplay.game")){
					service.stopSelf();
				}
			}
		}else if(action.equals("com.hpplay.happyplay.daemonStatus")){
			boolean mDaemonFlag=intent.getBooleanExtra("STATUS", false);
			// statusFlag is true only when STATUS is true and daemonEnabled is false; a missing
			// extra counts as false.
			if (mDaemonFlag &&!service.config.daemonEnabled) {
				service.statusFlag=true;
			} else {
				service.statusFlag=false;
			}
		}
	}
}
