/*
 * Runs the server's accept loop on the listener thread. Each accepted socket gets a read timeout,
 * a fresh temp-file manager from sessionFactory and a ConnectionHandler, and is then handed to
 * requestExecutor, so the loop can accept the next client at once.
 */
package com.hpplay.happyplay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

final class ConnectionListener implements Runnable {
	private HttpServer owner;

	ConnectionListener(HttpServer httpServer) {
		owner = httpServer;
	}

	public final void run() {
		while(true) {
			try {
				Socket socket = owner.serverSocket.accept();

				try {
					// A blocking read fails after 1,800,000 ms, or 30 minutes, with no data; if
					// the timeout cannot be set, the connection proceeds without it.
					socket.setSoTimeout(1800000);
				} catch(SocketException ignored) {
				}
				InputStream inputStream = socket.getInputStream();
				OutputStream outputStream = socket.getOutputStream();
				TempFileManager tempFileManager = owner.sessionFactory.newManager();
				ConnectionHandler connectionHandler = new ConnectionHandler(owner, tempFileManager, inputStream, outputStream);
				owner.requestExecutor.execute(new SocketHandlerTask(this, connectionHandler, socket));
			} catch(SocketException se) {
				se.printStackTrace();
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}

			// stop() closes the server socket, which makes accept throw; this check is what then
			// ends the thread.
			if(owner.serverSocket.isClosed()) {
				return;
			}
		}
	}
}
