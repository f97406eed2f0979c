/*
 * Wraps the server's second mirror listener loop in its own thread, holding only the server it
 * calls back into.
 */
package com.hpplay.happyplay;

/**
 * Runs runMirror2Listener when started. Calling run() directly would run it on the caller's thread.
 */
final class Mirror2ListenerThread extends Thread {
    private mainServer server;

    Mirror2ListenerThread( mainServer server) {
        super();
        this.server = server;
    }


    public final void run() {
        this.server.runMirror2Listener();
    }
}
