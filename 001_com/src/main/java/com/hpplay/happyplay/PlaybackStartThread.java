/*
 * Runs the notifications that follow a jump in playback for the current session, off the caller's
 * thread. It sends timeJumped, loading, accessLogChanged and finally playing through mainServer.
 * Before each send it clears the shared loadFinished flag, and afterwards it polls that flag, so
 * each step waits briefly for the previous one to complete. Between loading and accessLogChanged
 * it also waits for the player position to come near the target in positionSeconds, then clears
 * seeking. Every wait is capped, so the thread always ends.
 */
package com.hpplay.happyplay;

final class PlaybackStartThread extends Thread
{
	private AirPlayConnection server;

	PlaybackStartThread(AirPlayConnection server)
	{
		super();
		this.server = server;
	}

	public final void run()
	{
		int count;
		String sessionId = server.server.sessionId;
		String itemId = server.getItemId(sessionId);
		Logger.debug("Server", String.valueOf(itemId));
		// When the session has no item id, nothing is sent.
		if (itemId != null)
		{
			// Cleared before the send, so only a completion signalled after this event can end the
			// wait below.
			this.server.server.config.loadFinished = false;
			mainServer.access$8600(this.server.server,"timeJumped", itemId, this.server.server.findClient(sessionId), sessionId);
			count = 0;
	        while (!this.server.server.config.loadFinished)
	        {
	            try
	            {
	                sleep(25L);
	            }
	            catch (InterruptedException e)
	            {
	                e.printStackTrace();
	            }
	            ++count;
	            // count reaches 21 after 21 sleeps of 25 ms, so each of these waits gives up after
	            // about 525 ms.
	            if (count > 20)
	                break;
	        }
	        
			this.server.server.config.loadFinished = false;
			mainServer.access$600(this.server.server,"loading", EventType.PLAYBACK, null, this.server.server.findClient(sessionId), sessionId);
			count = 0;
	        while (!this.server.server.config.loadFinished)
	        {
	            try
	            {
	                sleep(25L);
	            }
	            catch (InterruptedException e)
	            {
	                e.printStackTrace();
	            }
	            ++count;
	            if (count > 20)
	                break;
	        }
	        // wait until the player has reached the requested position
	        count = 0;
			// Divides the position by 1000 to compare it with positionSeconds. A gap of more than
			// 3 keeps polling, for at most 31 sleeps of 100 ms, about 3.1 s.
			while (Math.abs(((float) (this.server.control.getCurrentPosition(sessionId) / 1000)) - this.server.server.config.positionSeconds) > 3.0F)
	        {
	            try
	            {
	                sleep(100L);
	            }
	            catch (InterruptedException e)
	            {
	                e.printStackTrace();
	            }
	            ++count;
	            if (count > 30)
	                break;
	        }
			this.server.server.config.seeking = false;
			this.server.server.config.loadFinished = false;
			mainServer.access$8700(this.server.server,"accessLogChanged", itemId, this.server.server.findClient(sessionId), sessionId);
			count = 0;
	        while (!this.server.server.config.loadFinished)
	        {
	            try
	            {
	                sleep(25L);
	            }
	            catch (InterruptedException e)
	            {
	                e.printStackTrace();
	            }
	            ++count;
	            if (count > 20)
	                break;
	        }
	        // playing is sent only when the target position is not past the reported duration,
	        // which is also divided by 1000.
	        if ((((float) (this.server.control.getDuration(sessionId) / 1000)) - this.server.server.config.positionSeconds) >= 0.0F)
	        {
				this.server.server.config.loadFinished = false;
				mainServer.access$500(this.server.server,"playing", EventType.PLAYBACK, null, this.server.server.findClient(sessionId), sessionId);
				count = 0;
		        while (!this.server.server.config.loadFinished)
		        {
		            try
		            {
		                sleep(25L);
		            }
		            catch (InterruptedException e)
		            {
		                e.printStackTrace();
		            }
		            ++count;
		            if (count > 20)
		                break;
		        }
	        }
        }
	}
}
