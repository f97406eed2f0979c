/*
 * Reacts on the Handler's thread to MSG_RESCHEDULE_FLUSH by rebuilding the ReportManager's timer.
 */
package com.hpplay.lelink;

import android.os.Handler;
import android.os.Message;

final class ReportHandler extends Handler {
	static final int MSG_RESCHEDULE_FLUSH = 100;
	private ReportManager manager = null;

	ReportHandler(ReportManager m) {
		super();
		this.manager = m;
	}

	@Override
	public final void handleMessage(Message msg) {

		 switch (msg.what) {

		case MSG_RESCHEDULE_FLUSH:
			// Rebuilds only when the interval changed, e.g. 60 to 120, then records it so repeated
			// messages do nothing.
			if (manager.intervalSeconds != manager.lastInterval) {
				if (manager.timer != null) {
					manager.timer.cancel();
					manager.timer.purge();
					manager.timer = null;
				}
				if (manager.reportTask != null) {
					manager.reportTask.cancel();
					manager.reportTask = null;
				}
			    manager.scheduleTimer();
			    manager.lastInterval = manager.intervalSeconds;
			}
			break;
		default:
			break;
		}
	}
}
