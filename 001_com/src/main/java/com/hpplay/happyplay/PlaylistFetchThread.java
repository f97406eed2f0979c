package com.hpplay.happyplay;

/**
 * Same body as UrlFetchThread: the URL's host goes once into lastVideoHost, off the caller's thread.
 */
final class PlaylistFetchThread extends Thread
{

    private AirPlayConnection server;
    private final String message;

    PlaylistFetchThread(AirPlayConnection server, String message)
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
