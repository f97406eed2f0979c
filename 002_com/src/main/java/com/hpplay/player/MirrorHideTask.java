/*
 * Runnable that makes the mirror's logo image invisible while keeping its layout space, skipping a
 * null image and only printing any exception.
 */
package com.hpplay.player;

import android.view.View;

final class MirrorHideTask implements Runnable {
	private Mirror mirror;

	MirrorHideTask(final Mirror mirror) {
		this.mirror = mirror;
	}

	@Override
	public final void run() {
		try {
			if (mirror.logoImage != null) {
				mirror.logoImage.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("exception...");
		}
	}
}
