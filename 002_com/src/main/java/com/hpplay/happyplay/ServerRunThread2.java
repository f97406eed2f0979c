package com.hpplay.happyplay;

/**
 * Runs runMirrorListener when started. Calling run() directly would run it on the caller's
 * thread.
 */
final class ServerRunThread2 extends Thread {
    private mainServer server;

    ServerRunThread2( mainServer server) {
        super();
        this.server = server;
    }

    public final void run() {
        this.server.runMirrorListener();
    }
}
