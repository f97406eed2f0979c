/*
 * String constants for player states. The first four fill the listener's status argument and the
 * last two fill its reason argument.
 */
package com.hpplay.happyplay;

/** The player states that the AirPlay events carry. */
public final class PlaybackState {
    public static final String LOADING = "loading";
    public static final String PLAYING = "playing";
    public static final String PAUSED = "paused";
    public static final String STOPPED = "stopped";
    public static final String ENDED = "ended";
    public static final String ERROR = "error";
}
