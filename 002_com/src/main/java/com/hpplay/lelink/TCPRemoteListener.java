/*
 * Accept loop for the remote-control server socket, running on a thread that the constructor
 * starts. Each accepted client gets a 30-second read timeout and is handed to a new HttpResponder.
 * When the client address differs from the previous one, two stop broadcasts go out first. The
 * loop exits when the stopped flag is set or accept fails, then closes the server socket.
 */
package com.hpplay.lelink;

import android.content.Context;
import android.content.Intent;

import com.hpplay.happyplay.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class TCPRemoteListener extends Thread
{
    private ServerSocket serverSocket;
    private Context context;
    private boolean stopped = false;
    private String lastHost = "";

    /**
     * start() runs inside the constructor, so the accept loop begins before the caller gets the
     * object back.
     */
    public TCPRemoteListener(Context context, ServerSocket socket, TCPRemoteCallback handler)
    {
        this.serverSocket = socket;
        this.context = context;
        start();
    }

    @Override
    public final void run()
    {
        while (!this.stopped)
        {
            try
            {
                // An interrupt from stopListening is caught here and the loop still goes on to
                // accept. A blocked accept ends only when the server socket is closed, as
                // TCPRemoteServer.close does.
                sleep(100L);
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }

            Socket socket;
            try
            {
                socket = this.serverSocket.accept();
                try
                {
                    // The 30-second timeout applies to reads on the client socket, not to accept.
                    socket.setSoTimeout(30000);
                }
                catch (SocketException e)
                {
                    Logger.info("TCPRemoteLinstener", "SocketException");
                    break;
                }
                String host = socket.getInetAddress().getHostAddress();
                // a new client takes over: tell the current session to stop first
                if (!host.equals(lastHost) && !lastHost.equals(""))
                {
                    // The two broadcasts are spaced 500 ms apart and followed by another 500 ms,
                    // so about one second passes before the new client is served.
                    Intent stopForClient = new Intent("com.hpplay.happypaly.stop_for_client");
                    context.sendBroadcast(stopForClient);
                    try
                    {
                        Thread.sleep(500L);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    Intent stopTcpSocket = new Intent("com.hpplay.happypaly.stoptcpsocket");
                    context.sendBroadcast(stopTcpSocket);
                    try
                    {
                        Thread.sleep(500L);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                Logger.info("TCPRemoteLinstener", "got connection with " + host + ",port "
                			          + socket.getPort());
                // A client reconnecting from the same address never triggers the stop broadcasts.
                this.lastHost = host;
                new HttpResponder(this.context, socket);
            }
            catch (SocketTimeoutException e)
            {
                Logger.info("TCPRemoteLinstener", "Timeout");
                continue;
            }
            catch (IOException e2)
            {
                // Any other I/O failure ends the loop, including accept throwing because the
                // socket was closed.
                break;
            }
        }
        if (this.serverSocket != null)
            try
            {
                this.serverSocket.close();
            }
            catch (IOException e3)
            {
                e3.printStackTrace();
            }
        this.serverSocket = null;
    }

    public final synchronized void stopListening()
    {
        this.stopped = true;
        interrupt();
    }
}
