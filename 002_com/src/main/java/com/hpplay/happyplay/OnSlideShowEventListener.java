/*
 * A single-method callback for pulling slideshow pictures one asset index at a time, keyed by the
 * session id.
 */
package com.hpplay.happyplay;

/**
 * Handed to iSlideShow.playByFeatures: the host's slideshow asks through it for the next picture
 * of the session, which the SDK then requests from the sender.
 */
public interface OnSlideShowEventListener {
    void sendRequestSlidePic(String sessionId, int assetIndex);
}
