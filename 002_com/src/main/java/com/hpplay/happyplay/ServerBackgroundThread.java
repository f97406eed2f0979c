/*
 * Runs the given server's runBackground method on its own thread once start is called.
 */
package com.hpplay.happyplay;

final class ServerBackgroundThread extends Thread {
	private mainServer server = null;

	ServerBackgroundThread(mainServer ser) {
		super();
		server = ser;
	}

	@Override
	final public void run() {
		server.runBackground();
	}
}
