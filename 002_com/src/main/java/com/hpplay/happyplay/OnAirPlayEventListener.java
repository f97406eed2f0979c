/*
 * A single-method callback contract; the session id ties each reported player state and reason
 * back to the casting session it belongs to.
 */
package com.hpplay.happyplay;

/**
 * Handed to iControl.setVideoUrl: the host's player reports its state through it
 * (status "loading", "playing", "paused", "stopped"; reason "ended" or "error").
 */
public interface OnAirPlayEventListener {
    void OnPostEvent(String sessionId, String status, String reason);
}
