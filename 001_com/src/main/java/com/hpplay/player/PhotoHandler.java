/*
 * Shows the decoded bitmap or the error view when PhotoDecodeThread or other code posts to it.
 */
package com.hpplay.player;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

final class PhotoHandler extends Handler {
	private Photo photo;

	PhotoHandler(Photo p) {
		this.photo = p;
	}

	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 1:
			// A missing bitmap or view shows the error view instead of the image.
			if ((this.photo.bitmap == null) || (this.photo.imageView == null)) {
				this.photo.showError();
				return;
			}
			this.photo.imageView.setImageBitmap(this.photo.bitmap);
			this.photo.imageView.setBackgroundColor(Color.BLACK);
			// Requests a collection once the bitmap is shown.
			System.gc();
			break;
		case 2:
			this.photo.showError();
			break;
		}
	}
}
