/*
 * On any message, decodes the view's whole QR buffer into a bitmap and shows it; when the bytes
 * hold no image, decoding yields null and the view is cleared.
 */
package com.hpplay.lelink;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

/**
 * 二维码Image Handler
 * 
 */
final class QrImageHandler extends Handler {
    private QrCodeView qrView;

    QrImageHandler(QrCodeView window) {
        this.qrView = window;
    }

    @Override
    public void handleMessage(Message msg) {
        Bitmap bitmap =
                BitmapFactory.decodeByteArray(qrView.qrBuffer, 0,
                        qrView.qrBuffer.length);
        qrView.qrImage.setImageBitmap(bitmap);
    }

}
