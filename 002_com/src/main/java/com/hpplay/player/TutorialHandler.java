/*
 * Handler for the tutorial view that reacts only to message code 101; every other code, including
 * the 0 that NetworkUrlFetchTask posts, is ignored.
 */
package com.hpplay.player;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

final class TutorialHandler extends Handler {
	private TutorialView tutorial;

	TutorialHandler(TutorialView tutorial) {
		this.tutorial = tutorial;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 101:
			TextView tt=new TextView(tutorial.getContext());
			tt.setText("检测完成，您的路由器信号不佳！");
			break;

		default:
			break;
		}
	}
}
