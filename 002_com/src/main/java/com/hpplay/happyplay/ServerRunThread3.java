package com.hpplay.happyplay;

/**
 * Runs runMirror2Listener when started. Calling run() directly would run it on the caller's thread.
 */
final class ServerRunThread3 extends Thread {
    private mainServer server;

    ServerRunThread3( mainServer server) {
        super();
        this.server = server;
    }


    public final void run() {
        this.server.runMirror2Listener();
    }
}
