/*
 * Runs the accept loop for an HttpHandler. Each accepted socket gets a 5-second read timeout, a
 * temp-file manager from bufferPool, and an HttpSession over its streams. The session is wrapped
 * in a ConnectionTask and run on a new thread by asyncRunner. The loop ends once serverSocket is
 * closed.
 */
package com.hpplay.happyplay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

final class ListenerRunnable implements Runnable
{
	private HttpHandler	server;

	ListenerRunnable(HttpHandler server) {
		this.server = server;
	}

	public final void run() {
		// Do-while: the loop accepts at least once and stops only after serverSocket is closed.
		// Accept errors are printed and the loop retries after a short pause.
		do {
			try {
				HttpHandler   server  = this.server;
				Socket        socket  = ((HttpHandler)server).serverSocket.accept();
				try {
					// A read that blocks longer than 5000 ms throws SocketTimeoutException. A
					// failure to set the timeout is ignored.
					socket.setSoTimeout(5000);
				}
				catch (SocketException e) {
				}

				AppLog.info("HTTPD", "Accepted from l=" + socket.getLocalPort()
										+",r="+socket.getPort());

				InputStream inputStream = socket.getInputStream();
				OutputStream outputStream = socket.getOutputStream();

				TempFileManager      tfm   = server.bufferPool.create();
				HttpSession        session = new HttpSession(server, tfm, inputStream, outputStream);
				ConnectionTask	   task    = new ConnectionTask(this, session, socket);
				AsyncRunner		   _executor      = server.asyncRunner;
				_executor.exec(task);
			}
			catch (IOException e) {
				e.printStackTrace();
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException ie) {
				}
			}
		} while (((HttpHandler)server).serverSocket.isClosed() == false);
	}
}
