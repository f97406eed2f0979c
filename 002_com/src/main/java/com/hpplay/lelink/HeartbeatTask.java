/*
 * Runs on each timer tick to check liveness and ping the connected client. It first compares the
 * shared last-activity time with the current time and broadcasts either a destroy intent or the
 * current device name, updating the playback state's alive flag. Then, as a separate step, it
 * either writes a heartbeat POST to the client socket or, when there is no client, broadcasts
 * destroy and cancels the responder's timer.
 */
package com.hpplay.lelink;

import android.content.Intent;
import android.os.Bundle;

import com.hpplay.happyplay.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.TimerTask;

/**
 * 心跳包任务
 * 
 */
final class HeartbeatTask extends TimerTask {
    private HttpResponder service;

    HeartbeatTask(HttpResponder service) {
        this.service = service;
    }

    @Override
    public void run() {

        Logger.debug("", "dbg :/run + currenttime =" + HttpResponder.lastActiveTime);
        // The client counts as stale after more than 5000 ms: with lastActiveTime at 10000, a tick
        // at 15001 broadcasts destroy and a tick at 15000 does not.
        if (System.currentTimeMillis() - HttpResponder.lastActiveTime > 5000) {
            Intent onde = new Intent("com.hpplay.happyplay.aw.DEVICE_ONDESTROY");
            service.context.sendBroadcast(onde);
            service.playState.heartbeatAlive = false;
        } else {
            // A null or empty name is sent as an empty string; in both cases a name broadcast goes
            // out and deviceNameSent is set.
            if (HttpResponder.deviceName != null && !HttpResponder.deviceName.equals("")) {

                Intent deviceNameIntent = new Intent("com.hpplay.happyplay.aw.DEVICE_NAME");
                Bundle bundle = new Bundle();
                bundle.putString("DEVICE_NAME", HttpResponder.deviceName);
                deviceNameIntent.putExtras(bundle);
                service.context.sendBroadcast(deviceNameIntent);
                service.playState.deviceNameSent = true;
            } else {

                Intent deviceNameIntent = new Intent("com.hpplay.happyplay.aw.DEVICE_NAME");
                Bundle bundle = new Bundle();
                bundle.putString("DEVICE_NAME", "");
                deviceNameIntent.putExtras(bundle);
                service.context.sendBroadcast(deviceNameIntent);
                service.playState.deviceNameSent = true;
            }
            service.playState.heartbeatAlive = true;
        }
        // This check runs after the liveness branch, so a stale tick with no client broadcasts
        // destroy twice.
        if (service.playState.clientSocket != null) {
            String inf = "POST /heartbat HTTP/1.1";
            HttpRequestBuilder requestBuilder = new HttpRequestBuilder(inf);
            requestBuilder.appendHeader("Date", HttpResponder.httpDate());
            requestBuilder.appendHeader("Content-Type",
                    "text/x-apple-plist+xml");
            requestBuilder.appendHeader("Content-Length", "0");
            requestBuilder.appendHeader("X-Apple-Session-ID",
                    "1bd6ceeb-fffd-456c-a09c-996053a7a08c");
            requestBuilder.endHeaders();
            Socket tSocket = service.playState.clientSocket;
            try {
                OutputStream outputStream = tSocket.getOutputStream();
                outputStream.write(requestBuilder.toString().getBytes());

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Intent onde = new Intent("com.hpplay.happyplay.aw.DEVICE_ONDESTROY");
            service.context.sendBroadcast(onde);
            // Cancelling the shared timer stops its future runs while the current run still
            // finishes, and the field is set to null so other code sees no timer.
            if (service.timer != null) {
                service.timer.cancel();
                service.timer.purge();
                service.timer = null;
            }
            service.playState.heartbeatAlive = false;
        }
    }
}
