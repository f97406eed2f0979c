/*
 * On its own thread, fetches photo.imageUrl through Photo.downloadBitmap into photo.bitmap, then
 * posts message 1 to photo.handler, as the local loader does.
 */
package com.hpplay.player;

import android.os.Message;

final class RemoteImageThread extends Thread {
    private Photo photo;

    RemoteImageThread(Photo aPhoto) {
        this.photo = aPhoto;
    }

    @Override
    public final void run() {
        Message msg;
        if (photo.bitmap != null) {
            photo.bitmap = null;
        }
        photo.bitmap = Photo.downloadBitmap(photo.imageUrl);
        msg = new Message();
        msg.what = 1;
        photo.handler.sendMessage(msg);
    }
}
