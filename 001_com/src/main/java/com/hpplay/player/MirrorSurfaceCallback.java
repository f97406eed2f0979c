/*
 * Ties the mirror surface's life to the shared state: creation stores the surface and raises the
 * ready flags, and destruction clears them so the next creation repeats the setup.
 */
package com.hpplay.player;

import android.view.SurfaceHolder;

import com.hpplay.happyplay.AppLog;

final class MirrorSurfaceCallback implements SurfaceHolder.Callback {
	private Mirror mirror;

	MirrorSurfaceCallback(Mirror m) {
		this.mirror = m;
	}

	public final void surfaceDestroyed(SurfaceHolder holder) {
		AppLog.b("MirrorPlayer", "SurfaceHolder Destroyed");
		// Clearing surfaceReady lets the next surfaceCreated run its setup again.
		mirror.surfaceReady = false;
		mirror.state.rotated = false;
		mirror.state.pendingFlag = false;
		mirror.state.overlay = false;
		mirror.state.videoSurface = null;
	}

	public final void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		AppLog.b("MirrorPlayer", "SurfaceHolder Size Changed to " + width + "x"
				+ height);
	}

	public final void surfaceCreated(SurfaceHolder holder) {
		AppLog.b("MirrorPlayer", "SurfaceHolder Created");
		holder.setKeepScreenOn(true);
		Mirror.attachHolder(mirror, holder);
		// Setup runs only once per surface life. It copies the RTP and control ports into the
		// state before it publishes the surface.
		if (!mirror.surfaceReady) {
			mirror.state.rtpPort = mirror.rtpPort;
			mirror.state.controlPort = mirror.controlPort;
			// With the overlay on, the surface is also handed to the renderer and stored as
			// previewSurface.
			if (mirror.overlayEnabled) {
				if (!mirror.surfaceReady) {
					mirror.surfaceReady = true;
					mirror.renderer.func15(holder.getSurface());
					mirror.state.previewSurface = holder.getSurface();
				}
			} else {
				mirror.surfaceReady = true;
			}
			mirror.state.videoSurface = holder.getSurface();
			mirror.state.overlay = true;
			mirror.state.rotated = true;
			mirror.state.pendingFlag = true;
		}
	}
}
