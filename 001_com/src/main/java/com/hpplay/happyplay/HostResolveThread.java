/*
 * Each instance carries one connection and one URL. run() makes a single
 * mainServer.resolveHostAddress call and overwrites server.lastVideoHost with whatever it returns.
 */
package com.hpplay.happyplay;

/**
 * Resolves the media URL's host into lastVideoHost on its own thread so the caller does not block.
 */
final class HostResolveThread extends Thread
{

    private AirPlayConnection server;
    private final String url;

    HostResolveThread(AirPlayConnection server, String url)
    {
        super();
        this.server = server;
        this.url = url;
    }

    public final void run()
    {
        server.server.lastVideoHost = mainServer.resolveHostAddress(url);
    }
}
