/*
 * Resets the mirroring state once when the thread runs, then records an analytics event. It calls
 * MirrorController.access$000 with true, clears the session fields in server.config, gives the
 * decoder func15(null) followed by func1, and calls access$100. It then sends the "airplay
 * mirroring" custom event to StatService, carrying the device type and the controller's user
 * agent.
 */
package com.hpplay.happyplay;

import com.tencent.stat.StatService;

import java.util.Properties;

final class MirrorSessionThread extends Thread {
	private MirrorController controller;

	MirrorSessionThread(MirrorController paramController) {
		this.controller = paramController;
	}

	@Override
	public final void run() {
		MirrorController.access$000(this.controller, true);
		// These fields are reset before the decoder calls so that the next stream starts with no
		// open session, zero counters and no pending request.
		this.controller.server.config.sessionOpen = false;
		this.controller.server.config.flagCount = 0;
		this.controller.server.config.elapsedTime = 0L;
		this.controller.server.config.scratchOffset = 0;
		this.controller.server.config.streamReady = true;
		this.controller.server.config.pendingRequest = null;
		this.controller.server.happyPlayDecoder.func15(null);
		this.controller.server.happyPlayDecoder.func1();
		MirrorController.access$100(this.controller);
		MirrorController controllerRef = this.controller;
		System.currentTimeMillis();

		Properties property = new Properties();
		// Model "Q" is reported as "A31/A31s", model "O" as "A80", and any other model exactly as
		// stored; deviceModel must not be null.
		if (this.controller.server.config.deviceModel.equals("Q")) {
			property.setProperty("type", "A31/A31s");
		} else {
			if (this.controller.server.config.deviceModel.equals("O"))
				property.setProperty("type", "A80");
			else
				property.setProperty("type", this.controller.server.config.deviceModel);
		}
		property.setProperty("platform", this.controller.userAgent);
		StatService.trackCustomKVEvent(this.controller.server.appContext, "airplay mirroring", property);
	}
}
