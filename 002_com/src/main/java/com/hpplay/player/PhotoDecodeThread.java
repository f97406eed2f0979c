/*
 * Decodes the image file at photo.imageUrl on its own thread, downsampled to fit 1080x1920. It
 * stores the bitmap in photo.bitmap and sends message 1 to photo.handler, which shows it.
 */
package com.hpplay.player;

import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Message;

final class PhotoDecodeThread extends Thread {
    private Photo photo;

    PhotoDecodeThread(Photo p) {
        photo = p;
    }

    public final void run() {
        if (photo.bitmap != null) {
            photo.bitmap = null;
        }
        Options opt = new Options();
        // This first pass only fills opt with the image's dimensions.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.imageUrl, opt);
        // Halve the size until it fits within 1080x1920
        int scale = 0;
        // For example, a 4000x3000 image (width x height) reaches scale 2, which is 1000x750, so
        // inSampleSize is 4.
        while ((opt.outHeight >> scale) > 1920 || (opt.outWidth >> scale) > 1080) {
            scale++;
        }
        opt.inSampleSize = 1 << scale;
        opt.inJustDecodeBounds = false;
        photo.bitmap = BitmapFactory.decodeFile(photo.imageUrl, opt);
        Message msg = new Message();
        msg.what = 1;
        photo.handler.sendMessage(msg);
    }
}
