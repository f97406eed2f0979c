/*
 * Answers a daemonQuery broadcast by sending, through the owning service, a daemonStatus broadcast
 * with a STATUS extra of true. A daemonStatus broadcast instead marks that service's network
 * ready, and intents without an action are dropped.
 */
package com.hpplay.happyplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DaemonQueryReceiver extends BroadcastReceiver{

	private daemonService service;

	DaemonQueryReceiver(daemonService svc ) {
		this.service = svc;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		if(action.equals(mainConst.daemonQuery)) {
			Intent ins = new Intent(mainConst.daemonStatus);
			ins.putExtra("STATUS", true);
			this.service.sendBroadcast(ins);
		}else if(action.equals(mainConst.daemonStatus)){
			service.setNetworkReady(true);
		}
	}
}
