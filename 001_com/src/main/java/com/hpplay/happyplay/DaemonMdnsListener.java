/*
 * Reacts to lifecycle callbacks from the embedded DNS-SD engine for the daemon, reaching the
 * service through the DaemonHandler it was given. Start marks mDNS active and registers the
 * configured services. End broadcasts a close notice carrying deviceName, clears the engine's
 * listeners and, if a stop was pending, posts message 37.
 */
package com.hpplay.happyplay;

import android.content.Intent;
import android.os.Bundle;

final class DaemonMdnsListener implements com.apple.dnssd.DNSSDEmbedded.Listener
{
    private DaemonHandler handler;
    
    DaemonMdnsListener(final DaemonHandler handler) {
        this.handler = handler;
    }
    
    @Override
    public final void onStart() {
        DebugLog.info("Daemon", "MDNS onStart");
        this.handler.service.mdnsActive = true;
        this.handler.service.registerServices(this.handler.service.config.serviceInfo);
    }
    
    @Override
    public final void onEnd() {
        DebugLog.info("Daemon", "MDNS onEnd");
        final Intent intent = new Intent();
        intent.setAction("com.hpplaysdk.happyplay.aw.mdns_close");
        final Bundle extras = new Bundle();
        this.handler.service.serviceController.getFun1();
        extras.putString("SN", this.handler.service.deviceName);
        intent.putExtras(extras);
        this.handler.service.sendBroadcast(intent);
        this.handler.service.mdnsActive = false;
        // Clearing the static listener list also removes this listener.
        com.apple.dnssd.DNSSDEmbedded.listeners.clear();
        // mdnsStopping is reset before message 37 is sent, so one message goes out per pending
        // stop.
        if (this.handler.service.mdnsStopping) {
            this.handler.service.mdnsStopping = false;
            this.handler.service.handler.sendEmptyMessage(37);
        }
    }
    
    @Override
    public final void onError() {
        DebugLog.error("Daemon", "MDNS onError");
    }
}
