/*
 * Connects the HiSilicon mirror natives to the shared mirroring session. startDecoder splits the
 * avcC record with parameterSets and queues the SPS and PPS before any frame. decodeFrame queues
 * each Annex B frame. stopDecoder destroys the decoder between codec-data packets and, through the
 * inherited releaseDecoder, at the end of the session.
 */
package com.hpplay.happyplay;

import java.net.Socket;

/**
 * The mirroring session of MirrorRequestHandler, decoded by the HiSilicon mirror natives
 * (hisimirror), which draw on the video layer under the Mirror screen.
 */
final class HisiMirrorHandler extends MirrorRequestHandler {
    private hisimirror decoder = hisimirror.getInstance();

    HisiMirrorHandler(mainServer server, Socket socket) {
        super(server, socket);
    }

    @Override
    boolean outputReady() {
        return true;
    }

    // init, then the SPS and PPS as the first input.
    @Override
    boolean startDecoder(byte[] codecData, int length, int width, int height) {
        byte[][] sets = parameterSets(codecData, length);
        if (sets == null || this.decoder.init() < 0) {
            return false;
        }
        return this.decoder.queueInputBuffer(sets[0], sets[0].length) >= 0
                && this.decoder.queueInputBuffer(sets[1], sets[1].length) >= 0;
    }

    @Override
    int decodeFrame(byte[] frame, int length, long timestamp) {
        // The time stamp is not passed on; any non-negative result counts as one rendered frame.
        return this.decoder.queueInputBuffer(frame, length) < 0 ? -1 : 1;
    }

    @Override
    void stopDecoder() {
        this.decoder.destroy(0);
    }
}
