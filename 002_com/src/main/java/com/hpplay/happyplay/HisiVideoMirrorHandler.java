/*
 * Connects the HiSilicon video natives to the shared mirroring session in the same way as
 * HisiMirrorHandler. The difference is that the window is set to the server's full screen size
 * before the parameter sets are queued, and each frame keeps its microsecond time stamp.
 * stopDecoder, also reached through the inherited releaseDecoder, destroys the decoder whenever
 * new codec data arrives and when the session ends.
 */
package com.hpplay.happyplay;

import java.net.Socket;

/**
 * The mirroring session of MirrorRequestHandler, decoded by the HiSilicon video natives
 * (hisivideo), which draw in a window on the video layer set to the whole screen.
 */
final class HisiVideoMirrorHandler extends MirrorRequestHandler {
    private hisivideo decoder = hisivideo.getInstance();

    HisiVideoMirrorHandler(mainServer server, Socket socket) {
        super(server, socket);
    }

    @Override
    boolean outputReady() {
        return true;
    }

    // init, the window over the whole screen, then the SPS and PPS as the first input.
    @Override
    boolean startDecoder(byte[] codecData, int length, int width, int height) {
        byte[][] sets = parameterSets(codecData, length);
        if (sets == null || this.decoder.init() < 0) {
            return false;
        }
        this.decoder.setWindowPos(0, 0, this.server.screenWidth, this.server.screenHeight);
        // The parameter sets are queued with time stamp 0, ahead of the first real frame.
        return this.decoder.queueInputBuffer(sets[0], sets[0].length, 0L) >= 0
                && this.decoder.queueInputBuffer(sets[1], sets[1].length, 0L) >= 0;
    }

    @Override
    int decodeFrame(byte[] frame, int length, long timestamp) {
        return this.decoder.queueInputBuffer(frame, length, timestamp) < 0 ? -1 : 1;
    }

    @Override
    void stopDecoder() {
        this.decoder.destroy(0);
    }
}
