/*
 * Sends the reporter's current staUrl with retries, then removes any pending posts of the
 * reporter's retryTask from its handler.
 */
package com.hpplay.happyplay;

final class StatSendAndCancelTask implements Runnable {
	private StatReporter owner;
	
	StatSendAndCancelTask(StatReporter statReporter) {
		owner = statReporter;
	}

	public final void run() {
		StatReporter.fetchWithRetry(owner.staUrl);
		owner.handler.removeCallbacks(owner.retryTask);
	}
}
