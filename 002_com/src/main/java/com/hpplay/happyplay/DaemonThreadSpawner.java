/*
 * Runs each task on its own new daemon thread, named with a running count so that request threads
 * can be told apart.
 */
package com.hpplay.happyplay;

public class DaemonThreadSpawner {
	private long requestCount;

	DaemonThreadSpawner(HttpServer httpServer) {
	}
	
	public void execute(Runnable code) {
		++this.requestCount;
		Thread t = new Thread(code);
		t.setDaemon(true);
		t.setName("NanoHttpd Request Processor (#" + this.requestCount + ")");
		t.start();
	}
}
