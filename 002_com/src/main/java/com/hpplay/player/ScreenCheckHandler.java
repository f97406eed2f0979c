/*
 * Ends the screen-check overlay: message 101 shows the check result through MdnsManager and
 * schedules message 102 one second later, which removes the overlay.
 */
package com.hpplay.player;

import android.os.Handler;
import android.os.Message;

import com.hpplay.happyplay.MdnsManager;

final class ScreenCheckHandler extends Handler {
	private ScreenCheckView owner;

	ScreenCheckHandler(ScreenCheckView view) {
		this.owner = view;
	}

	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
		case 101:
			MdnsManager.showCheckResult(this.owner
					.getContext());
			sendEmptyMessageDelayed(102, 1000L);
			break;
		case 102:
			MdnsManager.removeScreenCheckView(owner.getContext());
		}
	}
}
