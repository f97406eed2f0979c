/*
 * Thread body that resolves the video address, stores it in the shared session with start time "0"
 * and broadcasts an intent asking for the video play activity; an empty address only logs a
 * network error.
 */
package com.hpplay.player;

import android.content.Intent;
import android.util.Log;

final class UrlLaunchTask implements Runnable {
	private TutorialView view;

	UrlLaunchTask(final TutorialView tutorial) {
		view = tutorial;
	}

	@Override
	public final void run() {
		String address = TutorialView.fetchNetworkUrl();
		Log.e("MediaPlayer","************getnetUrl=*"+address);
		if("".equals(address)){
			Log.e("MediaPlayer", "Network Error..................");
			return;
		}
		
		String fetchStrs[] = address.split("http");
		view.state.videoPlayUrl = "http" + fetchStrs[1];
		view.state.videoPlayStartTime = "0";
		view.getContext().sendBroadcast(new Intent("com.hpplay.happyplay.aw.START_VIDEOPLAYACTIVITY_FOR_GAME"));
	}
}
