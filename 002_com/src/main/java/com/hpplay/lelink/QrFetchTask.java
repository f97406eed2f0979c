/*
 * Runs off the UI thread to download the QR bytes into the view's buffer, then signals the view's
 * handler.
 */
package com.hpplay.lelink;

/**
 * 二维码加载线程
 * 
 */
final class QrFetchTask implements Runnable {
    private QrCodeView qrView;

    QrFetchTask(QrCodeView window) {
        this.qrView = window;
    }

    @Override
    public void run() {
        qrView.qrBuffer = QrCodeView.downloadQrCode();
        qrView.handler.sendEmptyMessage(0);
    }

}
