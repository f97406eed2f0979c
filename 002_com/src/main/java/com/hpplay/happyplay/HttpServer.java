/*
 * Base for an HTTP server that subclasses complete by implementing serve. start binds a listening
 * socket, stores the bound port in shared settings and preferences, and starts a
 * ConnectionListener thread. That thread accepts clients and dispatches them through
 * sessionFactory and requestExecutor. stop must follow start, since it closes the socket and waits
 * for the listener thread to end.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;

public abstract class HttpServer {
	ServerSocket serverSocket;
	private final int port;
	private Thread listenerThread;
	TempFileManagerFactory sessionFactory;
	DaemonThreadSpawner requestExecutor;

	private AirPlaySession settings;
	private Context context;
	private SharedPreferences prefs;
	
	public HttpServer(Context context, int port) {
		this(context, null, port);
	}

	private HttpServer(Context context, String hostname, int port) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.settings = AirPlaySession.getInstance();
		this.port = port;
		sessionFactory = new TempFileManagerFactory(this);
		requestExecutor = new DaemonThreadSpawner(this);
	}

	public final void start() {
		try {
			try {
				this.serverSocket = new ServerSocket(this.port, 100);
			} catch(Exception e) {
				// If the requested port cannot be bound, the server takes any free port the system
				// picks, and that port is also recorded as the remote port.
				this.serverSocket = new ServerSocket(0, 100);
				this.settings.remotePort = this.serverSocket.getLocalPort();
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.putInt("remote_port", this.settings.remotePort);
				editor.commit();
			}

			// Records the port actually bound, either the requested one or the fallback, so other
			// code can read it from settings or preferences.
			this.settings.httpPort = this.serverSocket.getLocalPort();
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putInt("game_http_port", this.settings.httpPort);
			editor.commit();
			this.listenerThread = new Thread(new ConnectionListener(this));
			this.listenerThread.setName("AllCast Main Listener");
			this.listenerThread.start();
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public final void stop() {
		try {

			// Closing the socket first makes the listener's accept fail so its loop can exit; only
			// then can join return.
			this.serverSocket.close();
			this.listenerThread.join();
		} catch(IOException e) {
			e.printStackTrace();
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
	}

	public abstract HttpServerResponse serve(String uri, HttpMethod method, Map headers, Map parms);
	
	/**
	 * Decodes form-style URL text: '+' becomes a space and each %XY becomes the single char with
	 * hex code XY, so "a+b%41" gives "a bA". Multi-byte escapes are not joined into one character.
	 * A truncated or non-hex escape is reported as InterruptedException.
	 */
	protected static String decodeUrl(String in) throws InterruptedException {
		try {
			StringBuilder builder = new StringBuilder();

			for(int i = 0; i < in.length(); ++i) {
				switch(in.charAt(i)) {
				case '+':
					builder.append(' ');
					break;
				case '%':
					builder.append((char)Integer.parseInt(in.substring(i + 1, i + 3), 16));
					i += 2;
					break;
				default:
					builder.append(in.charAt(i));
				}
			}

			return builder.toString();
		} catch(Exception e) {
			throw new InterruptedException();
		}
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
