/*
 * Acts as an abstract HTTP server base. start() opens a server socket on a free port, publishes
 * that port in PlayerState, and starts a listener thread running ListenerRunnable, which passes
 * each connection to asyncRunner. Subclasses answer requests through serve(). stop() closes the
 * socket and waits for the listener to exit.
 */
package com.hpplay.happyplay;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;

public abstract class HttpHandler
{
	/**
	 * Package-visible so that ListenerRunnable can accept on this socket and check isClosed() to
	 * end its loop.
	 */
	ServerSocket				serverSocket;

	private Thread				listenerThread;

	TempFileManagerFactory		bufferPool = new TempFileManagerFactory(this);

	AsyncRunner					asyncRunner = new AsyncRunner(this);

	public HttpHandler(int port)
	{
	}

	public final void start() throws IOException
	{
		// Port 0 picks a free port, and the backlog is 10. The real port is published through
		// httpPort.
		serverSocket = new ServerSocket(0, 10);

		PlayerState.getInstance().httpPort = serverSocket.getLocalPort();

		listenerThread = new Thread(new ListenerRunnable(this));
		listenerThread.setName("AllCast Main Listener");
		listenerThread.start();
	}

	public final void stop()
	{
		try {
			serverSocket.close();
			// Closing the socket first makes the blocked accept() fail, so the listener loop finds
			// the socket closed and returns, which lets join() finish.
			listenerThread.join();
		}
		catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public abstract Response serve(String uri, Method2 method, Map headers);

	/**
	 * Turns '+' into a space and each %XX into the char with that hex value, so "a+b%41" becomes
	 * "a bA". Each escape yields one char, so multi-byte UTF-8 sequences are not combined. A
	 * malformed escape such as a trailing "%4" or "%zz" is rethrown as InterruptedException.
	 */
	protected static String decodePercent(String str) throws InterruptedException
	{
		try
		{
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < str.length(); i++)
			{
				char c = str.charAt(i);
				switch (c)
				{
					case '+':
						sb.append(' ');
						break;
					case '%':
						sb.append((char) Integer.parseInt(str.substring(i + 1, i + 3), 16));
						i += 2;
						break;
					default:
						sb.append(c);
						break;
				}
			}

			return new String(sb.toString());
		}
		catch (Exception e)	{
			throw new InterruptedException();
		}
	}
}
