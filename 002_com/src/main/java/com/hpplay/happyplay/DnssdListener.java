/*
 * Reacts to the embedded mDNS daemon's lifecycle for the receiver's service: start marks it
 * running and publishes services; end clears the flag, drops all listeners and, if a restart was
 * requested, schedules one.
 */
package com.hpplay.happyplay;

import android.util.Log;

import com.apple.dnssd.DNSSDEmbedded;

final class DnssdListener implements DNSSDEmbedded.Listener {
	private NetworkAndCommandReceiver receiver;

	DnssdListener(NetworkAndCommandReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void onError() {
		Log.i("Daemon", "MDNS onError");
	}

	@Override
	public final void onStart() {
		Log.i("Daemon", "MDNS onStart");
		receiver.service.mdnsRunning = true;
		receiver.service.publishServices(receiver.service.config.publishServiceEnabled);
	}

	@Override
	public final void onEnd() {
		Log.i("Daemon", "MDNS onEnd");
		receiver.service.mdnsRunning = false;
		DNSSDEmbedded.listeners.clear();
		if (receiver.service.restartMdns) {
			// Removes every queued 37 and 24 message so that only the single delayed 37 sent below
			// stays pending.
			while (receiver.service.handler
					.hasMessages(37)) {
				receiver.service.handler
						.removeMessages(37);
			}
			while (receiver.service.handler
					.hasMessages(24)) {
				receiver.service.handler.removeMessages(24);
			}
			receiver.service.restartMdns = false;
			receiver.service.handler.sendEmptyMessageDelayed(
					37, 2000L);
		}
	}
}
