/*
 * Declares slide show operations keyed by a session id string: query features, start playback with
 * an event listener, pass cache info for an asset id, and stop.
 */
package com.hpplay.happyplay;

public interface iSlideShow {
    String getFeatures(String sessionId);
    void playByFeatures(int transType,
                        String sessionId,
                        String referrer,
                        String playlistId,
                        OnSlideShowEventListener callback);
    void noticeCacheInfo(String sessionId, int assetId, String info);
    void stop(String sessionId);
}
