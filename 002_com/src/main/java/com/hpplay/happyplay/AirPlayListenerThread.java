/*
 * Adapts mainServer.runAirplayListener to a Thread: start() runs that single call on a new thread,
 * and the thread ends when the call returns.
 */
package com.hpplay.happyplay;

/**
 * Runs runAirplayListener when started. Calling run() directly would run it on the caller's
 * thread.
 */
final class AirPlayListenerThread extends Thread {
    private mainServer server;

    AirPlayListenerThread( mainServer server) {
        super();
        this.server = server;
    }

    public final void run() {
        this.server.runAirplayListener();
    }
}
