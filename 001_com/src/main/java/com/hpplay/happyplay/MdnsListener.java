/*
 * Receives DNSSDEmbedded lifecycle callbacks for DaemonReceiver, setting the service's mdnsActive
 * flag and, on start, publishing the services chosen by config.mdnsServiceFlags.
 */
package com.hpplay.happyplay;

import android.util.Log;

import com.apple.dnssd.DNSSDEmbedded;

final class MdnsListener implements DNSSDEmbedded.Listener {
	private DaemonReceiver receiver;

	MdnsListener(DaemonReceiver rec) {
		receiver = rec;
	}

	@Override
	public final void onStart() {
		Log.i("Daemon", "MDNS onStart");
		receiver.service.mdnsActive = true;
		receiver.service.startMdnsServices(receiver.service.config.mdnsServiceFlags);
	}

	@Override
	public final void onEnd() {
		Log.i("Daemon", "MDNS onEnd");
		receiver.service.mdnsActive = false;
		// Clears all listeners, so the next START must register a new one.
		DNSSDEmbedded.listeners.clear();
	}

	@Override
	public final void onError() {
		Log.i("Daemon", "MDNS onError");
	}
}
