/*
 * Applies results from the photo threads on the handler's thread. Message 1 shows photo.bitmap on
 * a black background, or calls releaseAndFinish when the bitmap or the view is null. Message 2
 * calls releaseAndFinish directly.
 */
package com.hpplay.player;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

final class PhotoHandler extends Handler {
    private Photo photo;

    PhotoHandler(Photo p) {
        photo = p;
    }

    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (photo.bitmap == null || photo.imageView == null) {
                    photo.releaseAndFinish();
                    return;
                }
                photo.imageView.setImageBitmap(photo.bitmap);
                photo.imageView.setBackgroundColor(Color.BLACK);
                System.gc();
                return;
            case 2:
                photo.releaseAndFinish();
                return;
            default:
                return;
        }
    }
}
