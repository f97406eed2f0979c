/*
 * Integer codes for session kinds. The numbering does not follow the declaration order: video 0,
 * photo 1, slideshow 2, audio 3.
 */
package com.hpplay.happyplay;

/**
 * The kind of player a session drives (SessionEntry.state). Values are mutable, not final.
 */
public final class SessionType {
    public static int VIDEO = 0;
    public static int SLIDESHOW = 2;
    public static int PHOTO = 1;
    public static int AUDIO = 3;
}
