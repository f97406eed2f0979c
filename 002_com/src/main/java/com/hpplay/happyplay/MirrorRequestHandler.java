/*
 * Runs a mirroring session in two phases on one socket. First, run reads and answers requests one
 * at a time until startSession accepts a session. Then readStream reads 128-byte headers and
 * payloads into the server's shared frame buffer. Codec-data packets store the avcC record in the
 * server and stop any running decoder; the next video frame is decrypted, starts the decoder from
 * that record and is fed to it in Annex B form. State is shared through the AirPlaySession
 * singleton and mainServer fields, which startSession fills and endSession resets; endSession
 * always runs and always closes the socket.
 */
package com.hpplay.happyplay;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.hpplay.player.Mirror;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * One screen-mirroring session on a connection of the mirror port, decoded by Android's MediaCodec.
 * HappyplayMirrorHandler, HisiMirrorHandler and HisiVideoMirrorHandler run the same session and
 * only drive another decoder (the decoder methods at the end of this class).
 *
 * The connection first carries requests: GET /stream.xml, POST /fp-setup, the RTSP-style SETUP
 * with its binary plist (keys, timing port, streams) or POST /stream (param1/param2), TEARDOWN.
 * After POST /stream, or after a SETUP of the video stream (type 110), the stream packets follow
 * on the same connection: a 128-byte header (payload size, payload type 0 video / 1 codec data /
 * 2 heartbeat, NTP time stamp, for codec data the picture size) and the payload. A TEARDOWN
 * request may come in place of a header. The session ends at TEARDOWN, when the socket closes or
 * times out, on a broken packet, or when mirrorVideoStop/stopMirrorVideo ask it to.
 */
class MirrorRequestHandler implements Runnable {
    mainServer server;
    Socket socket;
    /**
     * A singleton, so every handler and the server read and write the same session flags and
     * counters.
     */
    AirPlaySession config = AirPlaySession.getInstance();
    private InputStream input;
    /**
     * Started at most once per connection, by the first SETUP that carries a timing port, and shut
     * down in endSession.
     */
    private NtpSyncThread timingThread = null;
    /**
     * Reused for every packet; onCodecData and onVideoFrame read sizes and the time stamp from it
     * after the payload is read, so nothing may overwrite it in between.
     */
    private final byte[] header = new byte[128];
    /**
     * Target of decryption, allocated once at the server's bufferLimit, so any payload readStream
     * accepts fits.
     */
    private byte[] videoData = null;
    /**
     * Set by setKey; while false, frames go to the decoder straight from the frame buffer.
     */
    private boolean encrypted = false;
    /**
     * True while a decoder started by startDecoder runs; a codec-data packet clears it so the next
     * frame starts the decoder again with the new parameter sets.
     */
    private boolean decoderReady = false;
    /**
     * Makes the Mirror screen open only once per session, at the first codec data.
     */
    private boolean screenStarted = false;
    /**
     * Set once any decoder start succeeded; HappyplayMirrorHandler reads it at release to clear
     * the renderer when no video ever started.
     */
    boolean videoInitialized = false;
    /**
     * Picture size of the last codec data, 0 until the first one arrives; a change triggers the
     * size broadcast.
     */
    int width = 0;
    int height = 0;

    MirrorRequestHandler(mainServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void run() {
        // Also tells endSession whether shared state must be torn down; it becomes true only after
        // startSession succeeded.
        boolean streaming = false;
        try {
            this.input = this.socket.getInputStream();
            // Each request is read whole, body included, before it is answered; a null request
            // means the peer closed the connection or ended it inside a request.
            while (!streaming) {
                Request request = readRequest();
                if (request == null) {
                    break;
                }
                Logger.debug("Mirror", request.line);
                if (request.line.startsWith("GET /stream.xml")) {
                    this.server.sendStreamMessage(this.socket, this.server.screenWidth, this.server.screenHeight, false);
                } else if (request.line.startsWith("POST /fp-setup")) {
                    fairPlaySetup(request);
                } else if (request.line.startsWith("POST /stream")) {
                    // The plist's param1 and param2 go to startSession as the encrypted key and
                    // the IV.
                    plist stream = new plist("stream", request.body);
                    if (!startSession(request, stream.param1, stream.param2)) {
                        break;
                    }
                    writeReply(request, null);
                    streaming = true;
                } else if (request.line.startsWith("SETUP")) {
                    plist setup = new plist("setup", request.body);
                    // Only the first SETUP with a timing port starts the NTP thread; later ones
                    // leave it running.
                    if (setup.timingPort > 0 && this.timingThread == null) {
                        this.timingThread = new NtpSyncThread(this.socket.getInetAddress(), setup.timingPort);
                        this.timingThread.start();
                    }
                    // Stream type 110 starts the session, and the reply names this connection's
                    // own local port as the data port, so the packets follow on the same socket.
                    if (setup.mStreamType == 110) {
                        if (!startSession(request, setup.ekey, setup.eiv)) {
                            break;
                        }
                        NSDictionary stream = new NSDictionary();
                        stream.put("type", 110);
                        stream.put("dataPort", this.socket.getLocalPort());
                        NSDictionary reply = new NSDictionary();
                        reply.put("streams", new NSArray(stream));
                        writeReply(request, reply);
                        streaming = true;
                    } else {
                        // Other stream types only take the key, if one is sent, and get fixed
                        // event and timing ports; the loop then keeps reading requests.
                        if (setup.ekey != null && !setKey(setup.ekey, setup.eiv)) {
                            writeError(request);
                            break;
                        }
                        NSDictionary reply = new NSDictionary();
                        reply.put("eventPort", 0);
                        reply.put("timingPort", 7011);
                        writeReply(request, reply);
                    }
                } else if (request.line.startsWith("TEARDOWN")) {
                    // The teardown plist is parsed only to log its stream type.
                    Logger.debug("Mirror", "teardown, stream type " + new plist("teardown", request.body).mStreamType);
                    writeReply(request, null);
                    break;
                } else {
                    // Unknown requests get an empty 200 so the sender carries on.
                    writeReply(request, null);
                }
            }
            if (streaming) {
                readStream();
            }
        } catch (SocketTimeoutException e) {
            this.server.mainHandler.sendEmptyMessage(1);
        } catch (IOException e) {
            Logger.warn("Mirror", "mirror connection closed: " + e);
        } finally {
            // Runs on every exit, refusals and errors included, and streaming decides how much
            // shared state is undone.
            endSession(streaming);
        }
    }

    // Refuses the session (453) when another one runs or the platform declines it; otherwise takes
    // the key and marks the session running.
    private boolean startSession(Request request, byte[] key, byte[] iv) {
        // hasMirrorService is set below and cleared only in endSession, so a second connection is
        // refused with 453 while a session streams; waitForMirrorAnswer is asked only when no
        // session runs.
        if (this.config.hasMirrorService || !this.server.waitForMirrorAnswer()) {
            Logger.warn("Mirror", "mirror session refused");
            this.server.sendHttp453(this.socket);
            return false;
        }
        // A key failure answers 400 instead of 453 and leaves the shared state untouched.
        if (key != null && !setKey(key, iv)) {
            writeError(request);
            return false;
        }
        // Counters, size and stop flags are reset before the session is marked running, so values
        // from an earlier session do not carry over.
        this.config.receivedFrames = 0;
        this.config.receivedBytes = 0;
        this.config.frameCount = 0;
        this.config.videoWidth = 0;
        this.config.videoHeight = 0;
        this.config.rotation = 0;
        this.config.mirrorVideoStop = false;
        this.config.stopMirrorVideo = false;
        this.config.hasMirrorService = true;
        this.config.mirrorVideoRunning = true;
        // Both sockets point at this one connection, which is where requestKeyFrame later writes
        // its command.
        this.config.mirrorControlSocket = this.socket;
        this.config.videoSocket = this.socket;
        this.config.playerType = playerType();
        this.config.mirrorStartTime = System.currentTimeMillis() / 1000L;
        this.server.keyFrameRequested = false;
        this.server.requestSurfaceForChannel();
        return true;
    }

    // The Mirror screen opens once the picture size is known (its statistics start only then).
    private void startMirrorScreen() {
        // The intent action tells the Mirror screen which view to draw on: textureView when
        // configured, surfaceView in every other case.
        Intent intent = new Intent("textureView".equals(this.config.surfaceType) ? "textureView" : "surfaceView");
        intent.setClass(this.server.appContext, Mirror.class);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.server.appContext.startActivity(intent);
    }

    // The FairPlay native turns the sender's encrypted key into the AES key of the stream.
    private boolean setKey(byte[] key, byte[] iv) {
        // The native writes the key into aesKey and its length into length[0]; only a length of
        // exactly 16 is accepted.
        byte[] aesKey = new byte[16];
        int[] length = new int[1];
        // The conditions are checked left to right, so the native is called only when the IV has
        // 16 bytes and jdnsService reports a positive getFun1.
        if (iv == null || iv.length != 16
                || this.server.jdnsService == null || this.server.jdnsService.getFun1() <= 0
                || this.server.aacDecoder.FdkDecodeAudioFun3(key, key.length, aesKey, length) < 0
                || length[0] != 16) {
            Logger.error("Mirror", "no stream key");
            return false;
        }
        // Key and IV are stored on the server, whose cipher then serves aesCtrUpdate for every
        // frame.
        this.server.aesKey = aesKey;
        this.server.aesIv = iv;
        this.server.initAesCipher();
        this.encrypted = true;
        return true;
    }

    private void fairPlaySetup(Request request) {
        int[] blks = new int[1];
        byte[] reply = null;
        // The body length picks the step: a 16-byte body expects a 142-byte answer and a 164-byte
        // body a 32-byte answer; any other length gets 400.
        if (request.body.length == 16) {
            reply = new byte[142];
            // The reply is kept only if the native succeeds and reports exactly the expected byte
            // count.
            if (this.server.jdnsService == null || this.server.jdnsService.getFun1() <= 0
                    || this.server.aacDecoder.FdkDecodeAudioFun1(request.body, 16, reply, blks, this.server.jdnsService.getFun132(), this.config.dataPath) < 0
                    || blks[0] != 142) {
                reply = null;
            }
        } else if (request.body.length == 164) {
            reply = new byte[32];
            if (this.server.jdnsService == null || this.server.jdnsService.getFun1() <= 0
                    || this.server.aacDecoder.FdkDecodeAudioFun2(request.body, 164, reply, blks) < 0
                    || blks[0] != 32) {
                reply = null;
            }
        }
        if (reply == null) {
            writeError(request);
            return;
        }
        // The answer is sent as raw octets, with the request's protocol and CSeq echoed.
        mainServer.writeBytesToSocket(this.socket, (request.protocol + " 200 OK\r\n" + cseq(request)
                + "Content-Type: application/octet-stream\r\nContent-Length: " + reply.length + "\r\n\r\n").getBytes(), reply);
    }

    private void readStream() throws IOException {
        // A single frame buffer of bufferLimit bytes lives on the server and is reused by every
        // session.
        if (this.server.frameBuffer == null) {
            this.server.frameBuffer = new byte[this.server.bufferLimit];
        }
        while (!stopRequested()) {
            int got = readFully(this.header, 0, 4);
            // A header starting with the ASCII bytes TEAR is a request, not a packet; the four
            // bytes already read are handed to readRequest so the request line stays whole.
            if (got == 4 && startsWith(this.header, "TEAR")) {
                Request request = readRequest(new byte[] {'T', 'E', 'A', 'R'});
                if (request != null && request.line.startsWith("TEARDOWN")) {
                    Logger.debug("Mirror", "teardown, stream type " + new plist("teardown", request.body).mStreamType);
                    writeReply(request, null);
                }
                // Returning here ends streaming whether or not the teardown request parsed.
                return;
            }
            if (got == 4) {
                got += readFully(this.header, 4, 124);
            }
            // Fewer than 128 bytes means the stream ended; only a partial header is logged, and a
            // close at a packet boundary is not.
            if (got < 128) {
                if (got > 0) {
                    Logger.warn("Mirror", "truncated packet header");
                }
                return;
            }
            int size = readInt(this.header, 0);
            // The payload type is a little-endian 16-bit value at offset 4; e.g. bytes 01 00 give
            // 1, codec data.
            int type = (this.header[4] & 0xFF) | ((this.header[5] & 0xFF) << 8);
            // A size above bufferLimit would not fit the frame buffer, so the session ends
            // instead.
            if (size < 0 || size > this.server.bufferLimit) {
                Logger.warn("Mirror", "bad payload size " + size);
                return;
            }
            if (readFully(this.server.frameBuffer, 0, size) < size) {
                Logger.warn("Mirror", "truncated packet payload");
                return;
            }
            // Payloads of other types are read and skipped, which keeps the stream aligned on
            // packet boundaries.
            if (type == 0) {
                if (!onVideoFrame(size)) {
                    return;
                }
            } else if (type == 1) {
                if (!onCodecData(size)) {
                    return;
                }
            } else if (type == 2) {
                // Heartbeats only refresh the time of the last activity.
                this.config.lastMirrorTime = System.currentTimeMillis();
            }
        }
    }

    // Codec data: the avcC record as payload, the picture size as floats at 56 and 60 of the header.
    private boolean onCodecData(int size) {
        // The header holds the sizes as float bits; e.g. bits 0x44870000 are 1080.0f, which gives
        // 1080.
        int w = (int) Float.intBitsToFloat(readInt(this.header, 56));
        int h = (int) Float.intBitsToFloat(readInt(this.header, 60));
        // A width or height of 3840 or more is refused: message 4 goes to the main handler and the
        // session ends.
        if (w >= 3840 || h >= 3840) {
            this.server.mainHandler.sendEmptyMessage(4);
            return false;
        }
        // A copy is needed because the next payload overwrites the frame buffer, while
        // startDecoder reads the record later, at the next video frame.
        this.server.sessionBytes = new byte[size];
        System.arraycopy(this.server.frameBuffer, 0, this.server.sessionBytes, 0, size);
        this.server.sessionBytesLen = size;
        // A running decoder is stopped so that the next video frame restarts it with these
        // parameter sets.
        if (this.decoderReady) {
            stopDecoder();
            this.decoderReady = false;
        }
        // The size broadcast goes out only on a change; repeated codec data with an unchanged size
        // sends nothing.
        if (w != this.width || h != this.height) {
            this.width = w;
            this.height = h;
            this.server.streamWidth = w;
            this.server.streamHeight = h;
            this.config.videoWidth = w;
            this.config.videoHeight = h;
            Intent intent = new Intent("com.hpplaysdk.happyplay.MIRROR_SIZE_CHANGED");
            Bundle b = new Bundle();
            b.putInt("WIDTH", w);
            b.putInt("HEIGHT", h);
            b.putInt("ROTATION", this.config.rotation);
            intent.putExtras(b);
            this.server.appContext.sendBroadcast(intent);
        }
        if (!this.screenStarted) {
            this.screenStarted = true;
            startMirrorScreen();
        }
        return true;
    }

    private boolean onVideoFrame(int size) {
        // Statistics count every frame received, including those dropped below.
        this.config.receivedFrames++;
        this.config.receivedBytes += size;
        this.config.lastMirrorTime = System.currentTimeMillis();
        byte[] frame = this.server.frameBuffer;
        if (this.encrypted) {
            if (this.videoData == null) {
                this.videoData = new byte[this.server.bufferLimit];
            }
            // A failed decryption skips the frame but keeps the session running.
            if (this.server.aesCtrUpdate(this.server.frameBuffer, 0, size, this.videoData, 0) < 0) {
                return true;
            }
            frame = this.videoData;
        }
        // Frames that come before the decoder can start are dropped; once it runs, a key frame is
        // asked for so the picture starts clean.
        if (!this.decoderReady) {
            // Without codec data or a surface the frame is dropped, and keyFrameRequested makes
            // sure a key frame is asked for once the decoder starts.
            if (this.server.sessionBytes == null || !outputReady()) {
                this.server.keyFrameRequested = true;
                return true;
            }
            this.decoderReady = startDecoder(this.server.sessionBytes, this.server.sessionBytesLen, this.width, this.height);
            if (!this.decoderReady) {
                // A decoder that fails to start ends the session, with message 7 to the main
                // handler.
                this.server.mainHandler.sendEmptyMessage(7);
                return false;
            }
            this.videoInitialized = true;
            if (this.server.keyFrameRequested) {
                requestKeyFrame();
            }
        }
        // Rewrites the length prefixes in place, in whichever buffer holds the plaintext.
        toAnnexB(frame, size);
        // The time stamp comes from header offset 8 and is in microseconds, the unit MediaCodec
        // takes for presentation times.
        int rendered = decodeFrame(frame, size, readTimestamp(this.header, 8));
        if (rendered > 0) {
            this.config.frameCount += rendered;
        }
        return true;
    }

    // POST /command {type: forceKeyFrame} on the control connection.
    final void requestKeyFrame() {
        // The flag is cleared first, so the request is not repeated even if the write fails.
        this.server.keyFrameRequested = false;
        try {
            NSDictionary command = new NSDictionary();
            command.put("type", "forceKeyFrame");
            byte[] body = BinaryPropertyListWriter.writeToArray(command);
            mainServer.writeBytesToSocket(this.config.mirrorControlSocket, ("POST /command RTSP/1.0\r\nContent-Type: application/x-apple-binary-plist\r\nContent-Length: "
                    + body.length + "\r\n\r\n").getBytes(), body);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean stopRequested() {
        // Checked once per packet, so a stop takes effect only after the current packet is read;
        // it does not interrupt a blocked read.
        return this.config.mirrorVideoStop || this.config.stopMirrorVideo || this.server.stopping;
    }

    // End of mirroring: the decoder is released, the shared state reset and MIRROR_STOP sent.
    private void endSession(boolean started) {
        // The timing thread and the socket are closed even when no session started, e.g. after a
        // refused SETUP.
        if (this.timingThread != null) {
            this.timingThread.shutdown();
            this.timingThread = null;
        }
        try {
            this.socket.close();
        } catch (IOException e) {
        }
        // Without a started session, the shared state may belong to another running session and
        // must be left alone.
        if (!started) {
            return;
        }
        // The decoder is released first, while config still holds the codec and width and height
        // are still set.
        releaseDecoder();
        this.decoderReady = false;
        this.config.hasMirrorService = false;
        this.config.mirrorVideoRunning = false;
        this.config.mirrorActive = false;
        this.config.stopMirrorVideo = false;
        this.config.receivedFrames = 0;
        this.config.receivedBytes = 0;
        this.config.frameCount = 0;
        this.config.mirrorStartTime = 0L;
        this.config.mirrorControlSocket = null;
        this.config.videoSocket = null;
        this.config.lastMirrorTime = System.currentTimeMillis();
        this.server.sessionBytes = null;
        this.server.sessionBytesLen = 0;
        this.server.keyFrameRequested = false;
        // Message 2 is sent at once and message 9 after 21 seconds.
        this.server.mainHandler.sendEmptyMessage(2);
        this.server.mainHandler.sendEmptyMessageDelayed(9, 21000L);
        Logger.debug("Mirror", "mirror session ended");
    }

    // ---- requests ----

    static final class Request {
        /**
         * line is the request line, protocol the one echoed in replies, headers the header lines
         * after it, and body exactly Content-Length bytes.
         */
        String line;
        String protocol;
        String headers;
        byte[] body;
    }

    private Request readRequest() throws IOException {
        return readRequest(null);
    }

    // Reads the request line and headers up to the empty line, then Content-Length bytes of body.
    // start holds bytes already read (a header-sized block that began with a request).
    private Request readRequest(byte[] start) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        if (start != null) {
            head.write(start, 0, start.length);
        }
        byte[] data = head.toByteArray();
        // The loop treats a negative result as no blank line yet; the buffer is checked again only
        // after each newline, since the header block can end only there.
        int end = HTTPPacket.indexOfHeaderEnd(data, data.length);
        while (end < 0) {
            // Reads byte by byte so nothing past the headers is taken from the stream; the body
            // and any packets after it stay unread.
            int b = this.input.read();
            if (b < 0) {
                return null;
            }
            head.write(b);
            if (b == '\n') {
                data = head.toByteArray();
                end = HTTPPacket.indexOfHeaderEnd(data, data.length);
            }
        }
        data = head.toByteArray();
        String text = new String(data, 0, end, "UTF-8");
        Request request = new Request();
        int lineEnd = text.indexOf("\r\n");
        request.line = lineEnd < 0 ? text : text.substring(0, lineEnd);
        request.headers = lineEnd < 0 ? "" : text.substring(lineEnd + 2);
        // Replies reuse this protocol: a request line ending in RTSP/1.0 is answered in RTSP/1.0,
        // anything else in HTTP/1.1.
        request.protocol = request.line.endsWith("RTSP/1.0") ? "RTSP/1.0" : "HTTP/1.1";
        int length = 0;
        String value = header(request, "Content-Length");
        // With no Content-Length the body is empty.
        if (value != null) {
            length = Integer.parseInt(value.trim());
        }
        request.body = new byte[length];
        // Bytes already read beyond the blank line become the first bytes of the body, and only
        // the rest is read from the stream.
        int have = Math.min(data.length - (end + 4), length);
        System.arraycopy(data, end + 4, request.body, 0, have);
        // A stream that ends inside the body gives null, just as one that ends before the blank
        // line does.
        if (readFully(request.body, have, length - have) < length - have) {
            return null;
        }
        return request;
    }

    private static String header(Request request, String name) {
        // Names match without regard to case and the first match wins; a line without a colon, or
        // with the colon first, is skipped.
        for (String line : request.headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static String cseq(Request request) {
        String value = header(request, "CSeq");
        // Echoed so the sender can match the reply to its request; empty when the request carried
        // none.
        return value == null ? "" : "CSeq: " + value + "\r\n";
    }

    private void writeReply(Request request, NSDictionary plist) {
        try {
            byte[] body = plist == null ? new byte[0] : BinaryPropertyListWriter.writeToArray(plist);
            String head = request.protocol + " 200 OK\r\n" + cseq(request);
            // Content-Type is sent only with a plist body; empty replies carry just Content-Length
            // 0.
            if (body.length > 0) {
                head += "Content-Type: application/x-apple-binary-plist\r\n";
            }
            head += "Content-Length: " + body.length + "\r\n\r\n";
            OutputStream out = this.socket.getOutputStream();
            out.write(head.getBytes());
            out.write(body);
            out.flush();
        } catch (IOException e) {
            // A failed write is only logged, and run goes on as if the reply had been sent.
            Logger.warn("Mirror", "reply not sent: " + e);
        }
    }

    private void writeError(Request request) {
        mainServer.writeToSocket(this.socket, request.protocol + " 400 Bad Request\r\n" + cseq(request) + "Content-Length: 0\r\n\r\n");
    }

    // ---- packets ----

    // Bytes read, fewer than length only at the end of the stream.
    private int readFully(byte[] buffer, int offset, int length) throws IOException {
        int done = 0;
        while (done < length) {
            int n = this.input.read(buffer, offset + done, length - done);
            // Only end of stream stops the loop early; a read timeout throws
            // SocketTimeoutException to the caller instead.
            if (n < 0) {
                break;
            }
            done += n;
        }
        return done;
    }

    private static boolean startsWith(byte[] data, String text) {
        for (int i = 0; i < text.length(); i++) {
            // Compares raw bytes with chars, so only ASCII text can match; data must be at least
            // as long as text.
            if (data[i] != text.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    // Little-endian 32-bit value.
    static int readInt(byte[] data, int offset) {
        // E.g. bytes 10 00 00 00 give 16.
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
    }

    // Little-endian NTP time stamp (seconds in the high half, fraction in the low) in microseconds.
    static long readTimestamp(byte[] data, int offset) {
        long fraction = readInt(data, offset) & 0xFFFFFFFFL;
        long seconds = readInt(data, offset + 4) & 0xFFFFFFFFL;
        // The fraction is scaled by 10^6 and shifted down 32 bits, which fits in a long since it
        // is below 2^32; e.g. fraction 0x80000000 with seconds 2 gives 2,500,000.
        return seconds * 1000000L + ((fraction * 1000000L) >>> 32);
    }

    // The frame's NAL units carry 4-byte big-endian lengths; decoders take start codes instead.
    static void toAnnexB(byte[] frame, int size) {
        int pos = 0;
        while (pos + 4 <= size) {
            // E.g. a prefix 00 00 01 2C announces 300 bytes; it becomes 00 00 00 01 and the next
            // unit starts 304 bytes later.
            int length = ((frame[pos] & 0xFF) << 24) | ((frame[pos + 1] & 0xFF) << 16) | ((frame[pos + 2] & 0xFF) << 8) | (frame[pos + 3] & 0xFF);
            frame[pos] = 0;
            frame[pos + 1] = 0;
            frame[pos + 2] = 0;
            frame[pos + 3] = 1;
            // The prefix is replaced before the check, so even a bad unit gets a start code; a
            // zero or oversized length stops the walk and leaves the rest of the frame as it is.
            if (length <= 0 || length > size - pos - 4) {
                return;
            }
            pos += 4 + length;
        }
    }

    // The SPS and PPS of an avcC record, each with a start code; null if the record is malformed.
    static byte[][] parameterSets(byte[] avcC, int length) {
        try {
            // Byte 5 holds the SPS count in its low five bits; each set is a 16-bit big-endian
            // length followed by its bytes, and the PPS count is a full byte after the SPSs.
            int pos = 5;
            int spsCount = avcC[pos++] & 0x1F;
            byte[][] sets = new byte[2][];
            ByteArrayOutputStream sps = new ByteArrayOutputStream();
            for (int i = 0; i < spsCount; i++) {
                int n = ((avcC[pos] & 0xFF) << 8) | (avcC[pos + 1] & 0xFF);
                sps.write(new byte[] {0, 0, 0, 1});
                sps.write(avcC, pos + 2, n);
                pos += 2 + n;
            }
            int ppsCount = avcC[pos++] & 0xFF;
            ByteArrayOutputStream pps = new ByteArrayOutputStream();
            for (int i = 0; i < ppsCount; i++) {
                int n = ((avcC[pos] & 0xFF) << 8) | (avcC[pos + 1] & 0xFF);
                pps.write(new byte[] {0, 0, 0, 1});
                pps.write(avcC, pos + 2, n);
                pos += 2 + n;
            }
            // Reads past the array throw and give null; this check catches records that run past
            // length but still lie within the array.
            if (pos > length) {
                return null;
            }
            sets[0] = sps.toByteArray();
            // E.g. one 10-byte SPS and one 4-byte PPS give arrays of 14 and 8 bytes.
            sets[1] = pps.toByteArray();
            return sets;
        } catch (IOException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    // ---- decoder (MediaCodec here; the other handlers override these) ----

    // 0 when the Mirror screen hands its surface to the happyplay renderer, 1 otherwise.
    int playerType() {
        return 1;
    }

    // Whether the decoder has somewhere to draw: MediaCodec needs the Mirror screen's surface.
    boolean outputReady() {
        return this.config.surfaceCreated && this.config.surface != null;
    }

    /**
     * Builds an H.264 format with the SPS as csd-0 and the PPS as csd-1 and renders to the Mirror
     * screen's surface; a null or empty videoCodecName picks the platform's default AVC decoder.
     */
    boolean startDecoder(byte[] codecData, int length, int width, int height) {
        byte[][] sets = parameterSets(codecData, length);
        if (sets == null) {
            return false;
        }
        try {
            MediaCodec codec;
            if (this.server.videoCodecName != null && !this.server.videoCodecName.equals("")) {
                codec = MediaCodec.createByCodecName(this.server.videoCodecName);
            } else {
                codec = MediaCodec.createDecoderByType("video/avc");
            }
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sets[0]));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(sets[1]));
            codec.configure(format, this.config.surface, null, 0);
            codec.start();
            // The codec is kept in config, where decodeFrame and stopDecoder find it;
            // mirrorCodecStarted makes both ignore a codec that has not started.
            this.config.mirrorCodec = codec;
            this.config.mirrorCodecStarted = true;
            return true;
        } catch (Exception e) {
            Logger.error("Mirror", "MediaCodec: " + e);
            return false;
        }
    }

    // Queues the frame and renders what the codec has finished; the number rendered, or -1.
    int decodeFrame(byte[] frame, int length, long timestamp) {
        MediaCodec codec = this.config.mirrorCodec;
        if (codec == null || !this.config.mirrorCodecStarted) {
            return -1;
        }
        try {
            // Waits up to 100 ms for an input buffer; if none frees up, the frame is dropped but
            // finished output is still drained.
            int index = codec.dequeueInputBuffer(100000L);
            if (index >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(index);
                buffer.clear();
                buffer.put(frame, 0, length);
                codec.queueInputBuffer(index, 0, length, timestamp, 0);
            }
            int rendered = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int out;
            // Drains without waiting; negative codes other than try-again are skipped, and each
            // real output buffer is rendered to the surface and counted.
            while ((out = codec.dequeueOutputBuffer(info, 0L)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (out >= 0) {
                    codec.releaseOutputBuffer(out, true);
                    rendered++;
                }
            }
            return rendered;
        } catch (IllegalStateException e) {
            // An illegal codec state gives -1, which onVideoFrame leaves out of the frame count.
            return -1;
        }
    }

    // At the end of the session.
    void releaseDecoder() {
        // For MediaCodec the end of the session needs only stopDecoder, which also releases the
        // codec.
        stopDecoder();
    }

    // Before new codec data starts the decoder again.
    void stopDecoder() {
        MediaCodec codec = this.config.mirrorCodec;
        if (codec != null && this.config.mirrorCodecStarted) {
            // The flag is cleared before stopping, so decodeFrame refuses the codec from here on;
            // errors from stop are ignored so that release is still attempted.
            this.config.mirrorCodecStarted = false;
            try {
                codec.stop();
            } catch (IllegalStateException e) {
            }
            try {
                codec.release();
            } catch (IllegalStateException e) {
            }
        }
        // Cleared even when the codec never started, so no codec reference outlives the stop.
        this.config.mirrorCodec = null;
    }
}
