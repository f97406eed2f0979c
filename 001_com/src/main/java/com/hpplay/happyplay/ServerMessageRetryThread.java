package com.hpplay.happyplay;

/**
 * Same body as ServerMessageThread: the message goes once to access$9000, off the caller's thread.
 */
final class ServerMessageRetryThread extends Thread
{

    private AirPlayConnection server;
    private final String message;

    ServerMessageRetryThread(AirPlayConnection server, String message)
    {
        super();
        this.server = server;
        this.message = message;
    }

    public final void run()
    {
        mainServer.access$9000(server.server,message);
    }
}
