/*
 * Decodes the photo off the UI thread, then posts message 1 so PhotoHandler shows the result on
 * the handler's thread.
 */
package com.hpplay.player;

import android.os.Message;

final class PhotoDecodeThread extends Thread {
  private Photo photo;

  PhotoDecodeThread(Photo p) {
    this.photo = p;
  }

  public final void run() {
    if (this.photo.bitmap != null)
      this.photo.bitmap = null;
    // A failed decode reaches PhotoHandler as a null bitmap.
    this.photo.bitmap = Photo.decodeBitmap(this.photo,
        this.photo.path);
    Message localMessage = new Message();
    localMessage.what = 1;
    this.photo.handler.sendMessage(localMessage);
  }
}
