package com.hpplay.happyplay;

/**
 * Hands the message to access$9000 on its own thread so the caller does not block.
 */
final class ServerMessageThread extends Thread
{

    private AirPlayConnection server;
    private final String message;

    ServerMessageThread(AirPlayConnection server, String message)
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
