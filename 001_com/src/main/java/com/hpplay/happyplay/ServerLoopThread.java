/*
 * Thread whose run hands control to mainServer.access$10000, passing the server it was given when
 * constructed.
 */
package com.hpplay.happyplay;

final class ServerLoopThread extends Thread {
    private mainServer server;

    ServerLoopThread(mainServer server) {
        this.server = server;
    }

    @Override
    public final void run() {
        mainServer.access$10000(this.server);
    }
}
