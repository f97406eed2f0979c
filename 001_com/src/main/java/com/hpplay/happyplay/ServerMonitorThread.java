/*
 * Thread that, once started, calls mainServer.access$10100 on its server.
 */
package com.hpplay.happyplay;

final class ServerMonitorThread extends Thread {
	private mainServer server;

	ServerMonitorThread(mainServer server) {
		this.server = server;
	}

	@Override
	public final void run() {
		mainServer.access$10100(this.server);
	}
}
