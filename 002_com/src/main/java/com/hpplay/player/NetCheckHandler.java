/*
 * Handles the net-check view's messages: code 103 removes the view through MdnsManager, code 101
 * resets its title text, and other codes are ignored.
 */
package com.hpplay.player;

import android.os.Handler;
import android.os.Message;

import com.hpplay.happyplay.MdnsManager;

final class NetCheckHandler extends Handler {
	private NetCheckView view;

	NetCheckHandler(NetCheckView netCheckView) {
		this.view = netCheckView;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		
		case 103:
			MdnsManager.removeNetCheckView(view.getContext());
			break;

		case 101:
			view.titleText.setText("检测完成，您的路由器信号不佳！");
			break;
		default:
			break;
		}
	}
}
