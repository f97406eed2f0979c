/*
 * Receives broadcast intents for the HTTP responder and acts on two actions: one closes the
 * responder's socket, and the other sends a POST request carrying a URL from the intent extras
 * over that socket. It reads and writes the responder's socket, pending flag and playback state
 * directly, so what it does depends on how the responder has set those fields.
 */
package com.hpplay.lelink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.hpplay.happyplay.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

/**
 * 播放控制 Action消息接收器
 * 
 */
final class ControlActionReceiver extends BroadcastReceiver {

    private HttpResponder service;

    ControlActionReceiver(HttpResponder service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Logger.info("HTTPResponder", action);
        if (action.equals("com.hpplay.happypaly.stoptcpsocket")) {
            // Closes only while the responder has nothing pending. The socket is cleared even if
            // close throws.
            if (!service.pending && service.socket != null) {
                try {
                    service.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                service.socket = null;
                service.pending = false;
            }
        } else if (action.equals("com.hpplay.happyplay.airplayurl")) {
            Bundle bundle = intent.getExtras();
            // A missing extra gives an empty string, so the request line becomes "POST
            // /AirPlayUrl= HTTP/1.1".
            String data = bundle.getString("airplayurl", "");
            if (service.playState.clientSocket != null) {
                String inf = "POST /AirPlayUrl=" + data + " HTTP/1.1";
                HttpRequestBuilder requestBuilder =
                        new HttpRequestBuilder(inf);
                // Each request carries the current date and a fixed session ID header.
                requestBuilder.appendHeader("Date", HttpResponder.httpDate());
                requestBuilder.appendHeader("Content-Type",
                        "text/x-apple-plist+xml");
                // The body is empty because nothing is appended after endHeaders, which matches
                // the zero length.
                requestBuilder.appendHeader("Content-Length", "0");
                requestBuilder.appendHeader("X-Apple-Session-ID",
                        "1bd6ceeb-fffd-456c-a09c-996053a7a08c");
                requestBuilder.endHeaders();
                Logger.debug("HTTPResponder", "airplayurl="
                        + requestBuilder.toString());

                // Write errors, including a null socket, are caught and only printed, so nothing
                // is thrown out of this receiver.
                try {
                    OutputStream outputStream =
                            service.socket.getOutputStream();
                    outputStream.write(requestBuilder.toString().getBytes());
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
