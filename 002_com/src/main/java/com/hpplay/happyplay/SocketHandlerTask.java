/*
 * Runs one connection's handler to completion on a worker thread, then closes the client socket; a
 * failure to close is only printed.
 */
package com.hpplay.happyplay;

import java.io.IOException;
import java.net.Socket;

final class SocketHandlerTask implements Runnable {
	private final ConnectionHandler session;
	private final Socket socket;

	SocketHandlerTask(ConnectionListener listener, ConnectionHandler session, Socket socket) {
		this.session = session;
		this.socket = socket;
	}

	public final void run() {
		this.session.run();
		
		if(this.socket != null) {
			try {
				this.socket.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
}
