/*
 * Drives a once-per-second countdown: each message 111 increments server.stopCount and posts
 * itself again after 1000 ms, until message 111 is removed from stopHandler.
 */
package com.hpplay.happyplay;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hpplay.lelink.FloatWindows;

final class QrTimerHandler extends Handler
{
	private mainServer server;

	QrTimerHandler( mainServer server) {
		super();
		this.server = server;
	}

	@Override
	public final void handleMessage( Message msg)
	{
		switch (msg.what) {
			case 111:
				server.stopCount += 1;
				Logger.error("Server","*****************************showQRTime*****************************************"+server.stopCount);
				// Only tick 61 shows the big float window; ticks up to 60 and from 75 on hide it,
				// and ticks 62 to 74 leave it as it is.
				if (server.stopCount <= 60 || server.stopCount >= 75)
				{
					FloatWindows.hideBigWindow(server.appContext);
				}else if (server.stopCount > 60 && server.stopCount < 75) {
					if (server.stopCount < 62)
					{
						Log.e("Server","********************createSmallWindowQr*************************");
						FloatWindows.showBigWindow(server.appContext);
					}
				}
				server.stopHandler.sendEmptyMessageDelayed(111, 1000);
				break;
		}
	}
}
