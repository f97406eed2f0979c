/*
 * Serves one accepted connection on a pool thread. It names the thread, stores the connection's
 * endpoints in the context under this thread's hashCode, runs a single handleRequest, and then
 * shuts the connection down. RequestHandlerAdapter looks up that key on the same thread.
 */
package app.httpserver;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

public final class ConnectionProcessor implements Runnable {

	private HttpService service;
	private HttpServerConnection connection;	
	private HttpContext context;
	
	public ConnectionProcessor(HttpService service, HttpServerConnection connection,
			HttpContext context) {

		this.service = service;
		this.connection = connection;
		this.context = context;
	}

	@Override
	public final void run() {
		// threadCount is shared by every server, so it is raised under the static lock. Example:
		// after two servers were built, the third run gets "Processor[2] - Thread #3".
		synchronized (AsyncHttpServer.lock) {
			AsyncHttpServer.threadCount++;
			Thread.currentThread().setName(
					String.format(
							"FakeAsyncHttpServer/Processor[%d] - Thread #%d", AsyncHttpServer.instanceCount,
							AsyncHttpServer.threadCount));
		}

		if (connection instanceof DefaultHttpServerConnection) {
			InetAddress localAddr = ((DefaultHttpServerConnection) connection).getLocalAddress();
			InetAddress remoteAddr = ((DefaultHttpServerConnection) connection).getRemoteAddress();
			Integer localPort = ((DefaultHttpServerConnection) connection).getLocalPort();
			Integer remotePort = ((DefaultHttpServerConnection) connection).getRemotePort();
			// Order is local address, local port, remote address, remote port. Other connection
			// types store nothing.
			context.setAttribute(
					Integer.valueOf(Thread.currentThread().hashCode()).toString(),
					new Object[] { localAddr, localPort, remoteAddr, remotePort });
		}

		// request failures are ignored; the connection is shut down below
		try {
			this.service.handleRequest(connection, context);
		} catch (IOException e) {
		} catch (HttpException ex) {
		}

		// This runs even after a failure, so the socket is always released.
		try {
			this.connection.shutdown();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
