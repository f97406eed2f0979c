/*
 * Opens the remote-control server socket, trying port 54566 first and falling back to a port the
 * system picks, and starts a TCPRemoteListener on it. close stops the listener and then closes the
 * socket, which also ends the listener's pending accept.
 */
package com.hpplay.lelink;

import android.content.Context;

import com.hpplay.happyplay.Logger;

import java.io.IOException;
import java.net.ServerSocket;

public final class TCPRemoteServer implements TCPRemoteCallback
{
    private ServerSocket serverSocket = null;
    private TCPRemoteListener listener;
    private Context context;
    private int port = 54566;
    /**
     * Static, so it holds the port last bound by any instance.
     */
    private static int localPort = 0;

    public TCPRemoteServer(Context context)
    {
        this.context = context;
        Logger.info("TCPRemote", "*******TCPRemote*********");
        try
        {
            serverSocket = new ServerSocket(this.port, 100);
            localPort = serverSocket.getLocalPort();
        }
        catch (IOException e)
        {
            try
            {
                // Port 0 asks the system for any free port. Both binds allow a backlog of 100
                // pending connections.
                serverSocket = new ServerSocket(0, 100);
                localPort = serverSocket.getLocalPort();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        Logger.info("TCPRemote", "*******remoteport*********"+localPort);
        // If both binds failed, no listener starts and getLocalPort returns -1.
        if (this.serverSocket != null)
            this.listener = new TCPRemoteListener(this.context, this.serverSocket, this);
    }

    public final int getLocalPort()
    {
        if (this.serverSocket != null)
        {
            return this.serverSocket.getLocalPort();
        }
        return -1;
    }

    public final void close()
    {
        if (this.listener != null)
        {
            this.listener.stopListening();
        }

        if (this.serverSocket != null)
            try
            {
                this.serverSocket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
    }
}
