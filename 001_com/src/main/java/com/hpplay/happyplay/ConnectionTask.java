/*
 * Runs one HttpSession to completion on the calling thread and then closes the client socket,
 * ignoring any error from the close.
 */
package com.hpplay.happyplay;

import java.io.IOException;
import java.net.Socket;

final class ConnectionTask implements Runnable
{
	private final HttpSession   session;
	private final Socket        socket;

	ConnectionTask(ListenerRunnable listenerRunnable, HttpSession session, Socket socket) {
		this.session = session;
		this.socket = socket;
	}

	public final void run()
	{
		session.run();

		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException e) {
			}
		}
	}
}
