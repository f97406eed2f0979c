/*
 * Thread that, when started, calls ServerSession.access$000 on the session passed to its
 * constructor.
 */
package com.hpplay.happyplay;

final class SessionRetryThread extends Thread {
    private ServerSession session;

    SessionRetryThread(ServerSession paramSession) {
        this.session = paramSession;
    }

    @Override
    public final void run() {
        ServerSession.access$000(this.session);
    }
}
