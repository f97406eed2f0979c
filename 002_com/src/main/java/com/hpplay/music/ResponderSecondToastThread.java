/*
 * Shows the responder's second notice as a long toast on its own thread, preparing a Looper first
 * because Toast needs one.
 */
package com.hpplay.music;

import android.os.Looper;
import android.widget.Toast;

final class ResponderSecondToastThread extends Thread {
	private RTSPResponder responder;

	ResponderSecondToastThread(RTSPResponder responder) {
		super();
		this.responder = responder;
	}

	public final void run() {
		Looper.prepare();
		Toast.makeText(this.responder.context, this.responder.sharedState.secondNoticeText, Toast.LENGTH_LONG).show();
		Looper.loop();
	}
}
