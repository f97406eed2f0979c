/*
 * Handler for the welcome view: message 103, posted 3 seconds after construction, removes the view
 * through MdnsManager; other codes are ignored.
 */
package com.hpplay.player;

import android.os.Handler;
import android.os.Message;

import com.hpplay.happyplay.MdnsManager;

final class WelcomeHandler extends Handler{
	private WelcomeView view;
	WelcomeHandler(WelcomeView welcomeView) {
		view = welcomeView;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		switch(msg.what){
		case 103:
			MdnsManager.removeWelcomeView(view.getContext());
			break ;
		default:
			break ;
		}
	}
	

}
