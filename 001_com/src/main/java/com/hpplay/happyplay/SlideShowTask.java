/*
 * Drives one step of a slideshow loop on server.handler. Each run sends a slideshow request on the
 * first pending socket and, when that succeeds, posts server.pendingTask again. A false result or
 * a NullPointerException ends the loop: the callbacks are removed, handler is nulled and the stop
 * is reported.
 */
package com.hpplay.happyplay;

/**
 * Checks the first socket in pendingSockets for the given session and reschedules or tears down
 * accordingly.
 */
final class SlideShowTask implements Runnable {
	/**
	 * The session id passed to every request and stop call.
	 */
	private final String sessionId;
	private AirPlayConnection holder;

	SlideShowTask(AirPlayConnection connection, String sessionId) {
		this.holder = connection;
		this.sessionId = sessionId;
	}

	@Override
	public final void run() {
		try {
			// While sendSlideShowRequest returns true, server.pendingTask is reposted after slideDuration
			// seconds, for example 3 gives 3000 ms.
			if (this.holder.server.sendSlideShowRequest(
					this.holder.server.pendingSockets.get(0),
					this.sessionId))
				this.holder.server.handler.postDelayed(
						this.holder.server.pendingTask,
						this.holder.server.slideDuration * 1000);
			else {
				// Callbacks are removed before handler is nulled so nothing already queued runs
				// again.
				if (this.holder.server.handler != null)
					this.holder.server.handler.removeCallbacks(
							this.holder.server.pendingTask);
				// Once handler is null, a later run that reaches postDelayed throws
				// NullPointerException and ends through the catch below.
				this.holder.server.handler = null;
				// Teardown order: STOPPED through sendSlideshowOk, then SLIDESHOW through
				// stopPlayerByType.
				this.holder.server.sendSlideshowOk(PlaybackState.STOPPED,
						this.sessionId);
				this.holder.server.stopPlayerByType(SessionType.SLIDESHOW,
						this.sessionId);
			}
		} catch (NullPointerException e) {
			// A null handler or server field gets the same teardown as a failed check.
			if (this.holder.server.handler != null)
				this.holder.server.handler.removeCallbacks(
						this.holder.server.pendingTask);
			this.holder.server.handler = null;
			this.holder.server.sendSlideshowOk(PlaybackState.STOPPED,
					this.sessionId);
			this.holder.server.stopPlayerByType(SessionType.SLIDESHOW,
					this.sessionId);
			e.printStackTrace();
		}
	}
}
