/*
 * On a background thread, decodes the local file at photo.imageUrl into a downscaled photo.bitmap,
 * then sends message 1 to photo.handler.
 */
package com.hpplay.player;

import android.graphics.BitmapFactory;
import android.os.Message;

final class LocalImageThread extends Thread {
    private Photo photo;

    LocalImageThread(Photo aPhoto) {
        this.photo = aPhoto;
    }

    @Override
    public final void run() {
        Message msg;
        if (photo.bitmap != null) {
            photo.bitmap = null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only reads the image size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.imageUrl, options);
        int inSampleSize = 0;
        // Finds the smallest power-of-two shift that fits height within 1920 and width within
        // 1080. For example, 4000x3000 needs shift 2 (1000x750), so the sample size is 4.
        while (options.outHeight >> inSampleSize > 1920 || options.outWidth >> inSampleSize > 1080) {
            inSampleSize++;
        }
        options.inSampleSize = 1 << inSampleSize;
        options.inJustDecodeBounds = false;
        // The handler is notified even if decoding returns null.
        photo.bitmap = BitmapFactory.decodeFile(photo.imageUrl, options);
        msg = new Message();
        msg.what = 1;
        photo.handler.sendMessage(msg);
    }
}
