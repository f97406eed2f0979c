package com.hpplay.player;

import android.os.Message;

/**
 * Downloads photo.imageUrl through Photo.downloadBitmap on its own thread into photo.bitmap. It
 * then sends message 1, so PhotoHandler shows the bitmap or finishes on null.
 */
final class PhotoLoadThread extends Thread {
    private Photo photo;

    PhotoLoadThread(Photo p) {
        photo = p;
    }

    public final void run() {
        if (photo.bitmap != null) {
            photo.bitmap = null;
        }
        photo.bitmap = Photo.downloadBitmap(photo.imageUrl);
        Message msg = new Message();
        msg.what = 1;
        photo.handler.sendMessage(msg);
    }
}
