/*
 * Wraps the server's mirror listener loop in its own thread, holding only the server it calls back
 * into.
 */
package com.hpplay.happyplay;

/**
 * Runs runMirrorListener when started. Calling run() directly would run it on the caller's
 * thread.
 */
final class MirrorListenerThread extends Thread {
    private mainServer server;

    MirrorListenerThread( mainServer server) {
        super();
        this.server = server;
    }

    public final void run() {
        this.server.runMirrorListener();
    }
}
