/*
 * Connects the native happyplay renderer to the shared mirroring session. MirrorRequestHandler
 * reads the packets and calls startDecoder with the codec data, then decodeFrame for each frame
 * and releaseDecoder at the end. This class passes each call to the renderer singleton. It reports
 * player type 0 and always says its output is ready, so frames never wait for a MediaCodec
 * surface.
 */
package com.hpplay.happyplay;

import java.net.Socket;

/**
 * The mirroring session of MirrorRequestHandler, decoded and drawn by the native happyplay renderer
 * (libhpplayvideo). The Mirror screen gives the renderer its surface itself (func15).
 */
final class HappyplayMirrorHandler extends MirrorRequestHandler {
    private happyplay player = happyplay.getInstance();

    HappyplayMirrorHandler(mainServer server, Socket socket) {
        super(server, socket);
    }

    @Override
    int playerType() {
        // Stored in config.playerType when the session starts; 0 sets this apart from the
        // MediaCodec default of 1.
        return 0;
    }

    @Override
    boolean outputReady() {
        return true;
    }

    // func2 resets the renderer, func5 takes the codec data (avcC) with the picture size.
    @Override
    boolean startDecoder(byte[] codecData, int length, int width, int height) {
        this.player.func2();
        return this.player.func5(codecData, length, width, height, this.config.fpsLimit) >= 0;
    }

    // func10 takes one frame; a negative answer is an error.
    @Override
    int decodeFrame(byte[] frame, int length, long timestamp) {
        return this.player.func10(frame, length, timestamp) < 0 ? -1 : 1;
    }

    /**
     * Left empty, so a codec-data packet in mid-session changes nothing here until the next
     * startDecoder call.
     */
    @Override
    void stopDecoder() {
    }

    // The renderer's end-of-mirroring sequence: with no video ever started it is cleared first,
    // then the surface is let go and the renderer stopped.
    @Override
    void releaseDecoder() {
        if (!this.videoInitialized) {
            this.player.func11(0);
            this.player.func9(this.width, this.height, 0);
        }
        this.player.func15(null);
        this.player.func1();
    }
}
