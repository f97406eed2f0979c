/*
 * Receives mDNS lifecycle callbacks for the handler's service. onStart marks mDNS running and
 * publishes services as config allows. onEnd broadcasts the close notice with the device name,
 * marks mDNS stopped and clears the listeners, and onError only logs. onEnd together with handler
 * code 37 forms the restart path.
 */
package com.hpplay.happyplay;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.apple.dnssd.DNSSDEmbedded;
import com.apple.dnssd.DNSSDEmbedded.Listener;

final class MdnsListener implements Listener {
    private DaemonMessageHandler owner;

    MdnsListener(DaemonMessageHandler daemonmessagehandler) {
        this.owner = daemonmessagehandler;
    }

    @Override
    public final void onStart() {
        Log.i("Daemon", "MDNS onStart");
        this.owner.service.mdnsRunning = true;
        this.owner.service.publishServices(this.owner.service.config.publishServiceEnabled);
    }

    @Override
    public final void onEnd() {
        Log.i("Daemon", "MDNS onEnd");
        Intent intent = new Intent();
        intent.setAction("com.hpplaysdk.happyplay.aw.mdns_close");
        Bundle bundle = new Bundle();
        this.owner.service.jdns.getFun1();
        bundle.putString("SN", this.owner.service.deviceName);
        intent.putExtras(bundle);
        this.owner.service.sendBroadcast(intent);
        this.owner.service.mdnsRunning = false;
        DNSSDEmbedded.listeners.clear();
        // A pending restart schedules a fresh mDNS start.
        if (this.owner.service.restartMdns) {
            // Drops any queued start (37) or stop (24) messages, so only the one start queued for
            // 3000 ms later runs. restartMdns is cleared so that one end produces exactly one
            // restart.
            while (this.owner.service.handler.hasMessages(37)) {
                this.owner.service.handler.removeMessages(37);
            }
            while (this.owner.service.handler.hasMessages(24)) {
                this.owner.service.handler.removeMessages(24);
            }
            this.owner.service.restartMdns = false;
            this.owner.service.handler.sendEmptyMessageDelayed(37, 3000);
        }
    }

    @Override
    public final void onError() {
        Log.e("Daemon", "MDNS onError");
    }
}
