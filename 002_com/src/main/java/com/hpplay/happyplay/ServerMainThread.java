/*
 * Runs the given server's runPlaylist method on a separate thread when started.
 */
package com.hpplay.happyplay;

final class ServerMainThread extends Thread{
	private mainServer server = null;

	ServerMainThread(mainServer ser) {
		super();
		server = ser;
	} 
	
	@Override
	final public void run() {
		server.runPlaylist();
	}
}
