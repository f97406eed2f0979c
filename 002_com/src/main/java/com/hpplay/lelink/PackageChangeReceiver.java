/*
 * Reacts to package install and removal broadcasts by storing the package's app label on the
 * service. When a client socket is connected, it also sends the client a POST whose plist body
 * holds the session counter and the package name. Installs also report a statistics action and set
 * the service's installed flag before a one-second pause; removals skip all three. Both branches
 * build the same body and headers and differ only in the request path.
 */
package com.hpplay.lelink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.hpplay.happyplay.Logger;
import com.hpplay.happyplay.StatReporter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 包变化接收
 * 
 */
final class PackageChangeReceiver extends BroadcastReceiver {

    private LeLinkService service;

    PackageChangeReceiver(LeLinkService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Uri uri = intent.getData();
        // Package broadcasts carry a URI of the form package:name, so the scheme-specific part is
        // the bare package name.
        String packagename = uri.getSchemeSpecificPart();

        // The label is stored for every action, before the branch, so stats that the service
        // reports later use this package's label.
        service.pendingTag = LeLinkService.getAppLabel(service.appContext, packagename);
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            Logger.info("LeLinkService", "******packagename********" + packagename);
            // One action code is reported for this specific package and another for any other
            // installed package.
            if (packagename.equals("com.hpplay.happyplay.aw")) {
                StatReporter.getInstance().reportAction("12",
                        service.pendingTag);
            } else {
                StatReporter.getInstance().reportAction("15",
                        service.pendingTag);
            }

            // The flag is set before the pause, so it is set even when no client is connected.
            service.isInstalled = true;
            try {
                // Blocks the calling thread for one second before the install notice is sent; an
                // interrupt only cuts the wait short.
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            if (service.playbackState.clientSocket != null) {

                StringBuilder builder = new StringBuilder();
                builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
                builder.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\r\n");
                builder.append("<plist version=\"1.0\">\r\n");
                builder.append("<dict>\r\n");
                builder.append("\t<key>sessionID</key>\r\n");
                // The session counter is read at send time, so the body reflects its current
                // value.
                builder.append("\t<integer>" + service.sessionCounter
                        + "</integer>\r\n");
                builder.append("\t<key>packagename</key>\r\n");
                // Package names contain only letters, digits, underscores and dots, so they need
                // no XML escaping here.
                builder.append("\t<string>" + packagename + "</string>\r\n");
                builder.append("</dict>\r\n");
                builder.append("</plist>\r\n");
                String body = builder.toString();

                String inf = "POST /app_installed HTTP/1.1";
                HttpRequestBuilder requestBuilder = new HttpRequestBuilder(inf);
                requestBuilder.appendHeader("Date", HttpResponder.httpDate());
                requestBuilder.appendHeader("Content-Type",
                        "text/x-apple-plist+xml");
                // Content-Length is the body's character count, which equals its byte count as
                // long as the body stays ASCII.
                requestBuilder.appendHeader("Content-Length",
                        body.length() + "");
                requestBuilder.appendHeader("X-Apple-Session-ID",
                        "1bd6ceeb-fffd-456c-a09c-996053a7a08c");
                requestBuilder.endHeaders();
                // The body is appended after endHeaders(), so it follows the header block.
                requestBuilder.appendRaw(body);
                Socket tSocket = service.playbackState.clientSocket;
                try {
                    OutputStream outputStream = tSocket.getOutputStream();
                    // A null-pointer failure is swallowed without a trace and I/O errors are
                    // printed; neither one stops the receiver.
                    outputStream.write(requestBuilder.toString().getBytes());

                } catch (NullPointerException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Logs the playback state's install status after each send attempt.
                Logger.info("LeLinkService",
                        "*****install ok******"
                                + service.playbackState.installStatus);
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            Logger.info("LeLinkService", "******packagename1********" + packagename);
            if (service.playbackState.clientSocket != null) {
                StringBuilder builder = new StringBuilder();
                builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
                builder.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\r\n");
                builder.append("<plist version=\"1.0\">\r\n");
                builder.append("<dict>\r\n");
                builder.append("\t<key>sessionID</key>\r\n");
                builder.append("\t<integer>" + service.sessionCounter
                        + "</integer>\r\n");
                builder.append("\t<key>packagename</key>\r\n");
                builder.append("\t<string>" + packagename + "</string>\r\n");
                builder.append("</dict>\r\n");
                builder.append("</plist>\r\n");

                String body = builder.toString();

                String inf = "POST /app_uninstalled HTTP/1.1";
                HttpRequestBuilder requestBuilder = new HttpRequestBuilder(inf);
                requestBuilder.appendHeader("Date", HttpResponder.httpDate());
                requestBuilder.appendHeader("Content-Type",
                        "text/x-apple-plist+xml");
                requestBuilder.appendHeader("Content-Length", body.length()
                        + "");
                requestBuilder.appendHeader("X-Apple-Session-ID",
                        "1bd6ceeb-fffd-456c-a09c-996053a7a08c");
                requestBuilder.endHeaders();
                requestBuilder.appendRaw(body);
                Socket tSocket = service.playbackState.clientSocket;
                try {
                    OutputStream outputStream = tSocket.getOutputStream();
                    outputStream.write(requestBuilder.toString().getBytes());

                } catch (NullPointerException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Logger.info("LeLinkService",
                        "*****install ok******"
                                + service.playbackState.installStatus);
            }
        }
    }
}
