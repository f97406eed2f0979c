/*
 * Reads feature flags off the handler thread into the shared config, then clears mdnsRunning so
 * DaemonHandler can start this thread again.
 */
package com.hpplay.happyplay;

final class FeatureThread extends Thread {
	private DaemonHandler handler;

	FeatureThread(DaemonHandler dh) {
		this.handler = dh;
	}

	public final void run() {
		this.handler.service.config.minVolume = daemonService.readFeatureFlags(
				this.handler.service, "main", "feature");
		// Unless displayMode is 1, the "sub" flags are ORed into the "main" ones; for example,
		// main 0b01 and sub 0b10 give minVolume 0b11.
		if (this.handler.service.config.displayMode != 1) {
			this.handler.service.config.defaultVolume = daemonService
					.readFeatureFlags(this.handler.service, "sub", "feature");
			this.handler.service.config.minVolume |= this.handler.service.config.defaultVolume;
		} else {
			this.handler.service.config.defaultVolume = 0;
		}
		this.handler.service.mdnsRunning = false;
	}
}
