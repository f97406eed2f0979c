/*
 * Declares the player the SDK drives per session id: setVideoUrl hands over the URL, start
 * position, type, client name and a listener, after which the transport, volume and query calls
 * act on that session, while the photo and screen-code calls show and remove overlays.
 */
package com.hpplay.happyplay;

/**
 * The host application's player. The caller of the SDK hands it in to AllCast; the SDK calls it
 * for each media session (AirPlay, DLNA, LeLink), identified by the session id.
 */
public interface iControl {
    void setVideoUrl(String sessionId, String url, float startPosition, String type, String clientName,
                     OnAirPlayEventListener listener);
    void play(String sessionId);
    void pause(String sessionId);
    void stop(String sessionId);
    void seekTo(String sessionId, int positionMs);
    void setVolume(String sessionId, int volume);
    void setMute(String sessionId, boolean mute);
    int getDuration(String sessionId);
    int getCurrentPosition(String sessionId);
    boolean isPlaying(String sessionId);
    void onPhotoDisplay(String sessionId, String path, String source);
    void onPhotoDispose();
    void onScreenCodeShow(String code, int timeoutMs);
    void onScreenCodeDispose(String code);
}
