package com.hpplay.happyplay;

/**
 * Resolves the media URL's host into lastVideoHost on its own thread so the caller does not block.
 */
final class UrlFetchThread extends Thread
{

    private AirPlayConnection server;
    private final String message;

    UrlFetchThread(AirPlayConnection server, String message)
    {
        super();
        this.server = server;
        this.message = message;
    }

    public final void run()
    {
        server.server.lastVideoHost = mainServer.resolveHostAddress(message);
    }
}
