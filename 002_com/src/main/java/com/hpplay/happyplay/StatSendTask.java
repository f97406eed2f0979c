package com.hpplay.happyplay;

final class StatSendTask implements Runnable {
	private StatReporter owner;
	private String url;
	
	StatSendTask(StatReporter statReporter) {
		owner = statReporter;
		url = statReporter.staUrl;
	}

	/**
	 * Sends the staUrl of the reportAction that made it, read when it is constructed.
	 */
	public final void run() {
		StatReporter.fetchWithRetry(url);
	}
}
