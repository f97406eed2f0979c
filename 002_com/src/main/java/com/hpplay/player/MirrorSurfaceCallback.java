/*
 * Keeps the mirror and its config in step with the display surface's lifecycle. Creation records
 * the screen size and the surface and sets the ready flags; destruction clears those flags and
 * drops the surface. surfaceReady guards creation, so a second surfaceCreated with no destroy in
 * between changes nothing. Size changes are only logged.
 */
package com.hpplay.player;

import android.view.SurfaceHolder;

import com.hpplay.happyplay.Logger;

final class MirrorSurfaceCallback implements SurfaceHolder.Callback {
    private Mirror mirror;

    MirrorSurfaceCallback(Mirror m) {
        mirror = m;
    }

    public final void surfaceDestroyed(SurfaceHolder holder) {
        Logger.info("MirrorPlayer", "SurfaceHolder Destroyed");
        // Clearing surfaceReady lets the next surfaceCreated run its setup again.
        mirror.surfaceReady = false;
        mirror.config.surfaceAvailable = false;
        mirror.config.surfaceValid = false;
        mirror.config.surfaceCreated = false;
        mirror.config.surface = null;
    }

    public final void surfaceCreated(SurfaceHolder holder) {
        Logger.info("MirrorPlayer", "SurfaceHolder Created");
        // Keeps the screen awake while this surface is shown.
        holder.setKeepScreenOn(true);
        if (!mirror.surfaceReady) {
            mirror.config.surfaceWidth = mirror.screenWidth;
            mirror.config.surfaceHeight = mirror.screenHeight;
            // With usesHappyPlayer set, the surface is also handed to happyPlayer.func15 before
            // the config fields are filled.
            if (mirror.usesHappyPlayer) {
                if (!mirror.surfaceReady) {
                    mirror.surfaceReady = true;
                    mirror.happyPlayer.func15(holder.getSurface());
                    mirror.config.surface = holder.getSurface();
                }
            } else {
                mirror.surfaceReady = true;
            }
            mirror.config.surface = holder.getSurface();
            mirror.config.surfaceCreated = true;
            mirror.config.surfaceAvailable = true;
            mirror.config.surfaceValid = true;
        }
    }

    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.info("MirrorPlayer", new StringBuilder("SurfaceHolder Size Changed to ").append(width).append("x").append(height).toString());
    }
}
