/*
 * Test helpers that play the sending side of an AirPlay or mirroring connection over loopback TCP:
 * pair opens both ends, send writes one framed message and read takes one back. read depends on
 * the Content-Length header that send always appends. Every socket from pair goes into the
 * caller's list, and whoever holds that list closes them.
 */
package com.hpplay.happyplay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The client's side of the AirPlay and mirroring tests: loopback sockets and the messages on them. */
final class AirPlayWire {
    private AirPlayWire() {
    }

    /** A connected loopback pair {client, accepted}, both added to open; the client reads with a 5 s time-out. */
    static Socket[] pair(List<Socket> open) throws IOException {
        // Port 0 takes a free port. The backlog of 1 holds the client's connection until accept,
        // so both ends come up on one thread. Closing the listener leaves the accepted socket
        // open.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            Socket accepted = listener.accept();
            client.setSoTimeout(5000);
            open.add(client);
            open.add(accepted);
            return new Socket[] {client, accepted};
        }
    }

    /** head, its Content-Length and body in one piece: a small body comes with the header. */
    static void send(Socket s, String head, byte[] body) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // head must already end in "\r\n". ISO-8859-1 keeps one byte per char.
        all.write((head + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        all.write(body);
        s.getOutputStream().write(all.toByteArray());
    }

    /** One HTTP or RTSP message (a response, or a request on the reverse channel): header and body. */
    static String read(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        StringBuilder head = new StringBuilder();
        // Reads one byte at a time, so no body byte is consumed before its length is known.
        while (!head.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) throw new IOException("closed after: " + head);
            head.append((char) b);
        }
        int length = 0;
        for (String line : head.toString().split("\r\n")) {
            // 15 is the length of "content-length:". With no such header the body is empty.
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        byte[] body = in.readNBytes(length);
        if (body.length < length) throw new IOException("short body");
        return head + new String(body, StandardCharsets.ISO_8859_1);
    }
}
