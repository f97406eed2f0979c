/*
 * Accepts RAOP (RTSP) client connections on one listening socket and gives each client its own
 * RTSPResponder thread. The constructor binds the socket before the thread starts, falls back to
 * any free port when the configured one fails, and writes the port it actually got back to
 * AirPlaySession and the preferences. run then loops on accept until the socket closes or shutdown
 * sets stopped. The responders list is shared between that loop and shutdown, and both change it
 * only while holding its lock.
 */
package com.hpplay.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * The RAOP server: listens on AirPlaySession.raopPort (another free port if that one is taken,
 * kept in the "raop_port" preference) and runs one RTSPResponder per client. raopRunning is set
 * while it listens.
 */
public final class RaopServerThread extends Thread {
	private Context context;
	private ServerSocket serverSocket = null;
	/**
	 * volatile so that a shutdown call from another thread is seen by the loop in run.
	 */
	private volatile boolean stopped = false;
	private AirPlaySession config = AirPlaySession.getInstance();
	/**
	 * Responders started by run; guarded by synchronizing on the list itself, since run and
	 * shutdown both change it.
	 */
	private Vector responders = new Vector();

	public RaopServerThread(Context context) {
		this.context = context;
		// Bound here, so the port is known before the services are published.
		try {
			this.serverSocket = new ServerSocket(this.config.raopPort, 100);
		} catch (IOException e) {
			try {
				// Port 0 lets the system pick any free port; the backlog stays at 100 as above.
				this.serverSocket = new ServerSocket(0, 100);
			} catch (IOException e2) {
				e2.printStackTrace();
				this.serverSocket = null;
				// With no socket, raopRunning is not set and run returns at once.
				return;
			}
		}
		// Saves the port only when it changed: if the configured port was taken and the system
		// gave 40321, the next start tries 40321 first.
		if (this.config.raopPort != this.serverSocket.getLocalPort()) {
			this.config.raopPort = this.serverSocket.getLocalPort();
			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
			ed.putInt("raop_port", this.config.raopPort);
			ed.commit();
		}
		this.config.raopRunning = true;
		Logger.info("Music", "raop enabled on " + this.config.raopPort);
	}

	public final void run() {
		if (this.serverSocket == null) {
			return;
		}
		while (!this.stopped) {
			Socket socket;
			try {
				socket = this.serverSocket.accept();
			} catch (IOException e) {
				// accept throws once shutdown closes the socket, and that ends the loop.
				break;
			}
			Logger.debug("Music", "raop client " + socket.getInetAddress().getHostAddress());
			RTSPResponder responder = new RTSPResponder(this.context, socket);
			synchronized (this.responders) {
				// Walks backwards so that removing index i does not shift entries not yet checked;
				// afterwards the list holds only live responders plus the new one.
				for (int i = this.responders.size() - 1; i >= 0; i--) {
					if (!((RTSPResponder) this.responders.get(i)).isAlive()) {
						this.responders.remove(i);
					}
				}
				this.responders.add(responder);
			}
			// Started outside the lock, so the list is not held while the session begins.
			responder.start();
		}
		// Also reached when accept fails, so a broken socket still clears raopRunning and closes
		// every session; closing an already closed ServerSocket has no effect.
		shutdown();
	}

	/**
	 * Stops listening and ends every client session.
	 */
	public final void shutdown() {
		this.stopped = true;
		this.config.raopRunning = false;
		if (this.serverSocket != null) {
			try {
				this.serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		synchronized (this.responders) {
			for (int i = 0; i < this.responders.size(); i++) {
				((RTSPResponder) this.responders.get(i)).close();
			}
			this.responders.clear();
		}
	}
}
