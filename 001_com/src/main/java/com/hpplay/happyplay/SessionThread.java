/*
 * Runs ServerSession.access$000 on its session, the same call that SessionRetryThread makes.
 */
package com.hpplay.happyplay;

final class SessionThread extends Thread {
	private ServerSession session;

	SessionThread(ServerSession paramSession) {
		this.session = paramSession;
	}

	@Override
	public final void run() {
		ServerSession.access$000(this.session);
	}
}
