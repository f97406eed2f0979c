/*
 * Wraps one DNS-SD registration. The constructor registers the service with this object as the
 * callback, and the DNS-SD library later calls serviceRegistered or operationFailed. Each callback
 * sets service.mdnsPublished and broadcasts an open or close intent that carries the current
 * device name. stop() ends the registration and may be called any number of times.
 */
package com.hpplay.happyplay;

import android.content.Intent;
import android.os.Bundle;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;
import com.apple.dnssd.TXTRecord;

/**
 * Registers one DNS-SD service and reports the outcome by broadcast, with the device name as SN.
 */
final class MdnsRegistrationListener implements RegisterListener {
	/**
	 * The daemon whose flag, device name and broadcast sender both callbacks use.
	 */
	private daemonService service;

	private DNSSDRegistration registration;

	public MdnsRegistrationListener(daemonService service, TXTRecord txt, String name,
			String type, String domain, String serviceHost, int port) {

		this.service = service;

		// If register throws, registration stays null and stop() does nothing.
		try {
			// Flags 0 and interface index 0 register with the library defaults on all interfaces,
			// and this object receives the callbacks.
			registration = DNSSD.register(0, 0, name, type, domain,
					serviceHost, port, txt, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stop() {
		// Nulling the field makes repeated stop() calls harmless.
		if (registration != null) {
			registration.stop();
			registration = null;
		}
	}

	@Override
	public final void serviceRegistered(DNSSDRegistration registration,
			int flags, String serviceName, String regType, String domain) {
		Logger.info("Daemon", "serviceRegistered flags:" + flags
				+ " serviceName:" + serviceName + " regType:" + regType
				+ " domain:" + domain);
		// mdnsPublished tracks the last callback: true here, false in operationFailed.
		service.mdnsPublished = true;

		Intent i = new Intent();
		i.setAction("com.hpplaysdk.happyplay.aw.mdns_open");
		Bundle bundle = new Bundle();
		service.jdns.getFun1();

		// deviceName is read when the callback fires, so a name set after registration is the one
		// sent.
		bundle.putString("SN", service.deviceName);
		i.putExtras(bundle);
		service.sendBroadcast(i);
	}

	/**
	 * The parameter shadows the field, hence this.service for the daemon.
	 */
	@Override
	public final void operationFailed(DNSSDService service, int errorCode) {
		Logger.info("Daemon", "operationFailed " + service + "(" + errorCode
				+ ")");
		this.service.mdnsPublished = false;
		
		Intent i = new Intent();
		i.setAction("com.hpplaysdk.happyplay.aw.mdns_close");
		Bundle bundle = new Bundle();
		this.service.jdns.getFun1();

		bundle.putString("SN", this.service.deviceName);
		i.putExtras(bundle);
		this.service.sendBroadcast(i);
	}
}
