package com.hpplay.happyplay;

final class StatSendTask implements Runnable {
	private StatReporter owner;
	
	StatSendTask(StatReporter statReporter) {
		owner = statReporter;
	}

	/**
	 * Reads staUrl when it runs, not when it is constructed.
	 */
	public final void run() {
		StatReporter.fetchWithRetry(owner.staUrl);
	}
}
