package com.hpplay.happyplay;

import java.net.Socket;

/**
 * Checks the first socket in socketList for the given session and reschedules or tears down
 * accordingly.
 */
final class SocketCheckTask implements Runnable {
	private final String sessionId;
	private ServerHolder holder;

	SocketCheckTask(ServerHolder paramBonjourEventListenerHolder, String paramString) {
		this.holder = paramBonjourEventListenerHolder;
		this.sessionId = paramString;
	}

	@Override
	public final void run() {
		try {
			// While access$7700 returns true, server.runnable is reposted after retryCount
			// seconds, for example 3 gives 3000 ms.
			if (mainServer.access$7700(
					this.holder.server,
					(Socket) this.holder.server.socketList.get(0),
					this.sessionId))
				this.holder.server.handler.postDelayed(
						this.holder.server.runnable,
						this.holder.server.retryCount * 1000);
			else {
				// Callbacks are removed before handler is nulled so nothing already queued runs
				// again.
				if (this.holder.server.handler != null)
					this.holder.server.handler.removeCallbacks(
							this.holder.server.runnable);
				this.holder.server.handler = null;
				// Teardown order: STOPPED through access$8200, then STATE_ACTIVE through
				// access$6400.
				mainServer.access$8200(this.holder.server, PlaybackState.STOPPED,
						this.sessionId);
				mainServer.access$6400(this.holder.server, PlayState.STATE_ACTIVE,
						this.sessionId);
			}
		} catch (NullPointerException localNullPointerException) {
			// A null handler or server field gets the same teardown as a failed check.
			if (this.holder.server.handler != null)
				this.holder.server.handler.removeCallbacks(
						this.holder.server.runnable);
			this.holder.server.handler = null;
			mainServer.access$8200(this.holder.server, PlaybackState.STOPPED,
					this.sessionId);
			mainServer.access$6400(this.holder.server, PlayState.STATE_ACTIVE,
					this.sessionId);
			localNullPointerException.printStackTrace();
		}
	}
}
