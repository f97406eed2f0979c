/*
 * Stateless static helpers for the renderer's AVTransport handling. They format and parse the time
 * strings of position replies and Seek targets, classify a DlnaMediaModel as audio, video or
 * image, and undo XML escapes for DlnaMediaModelFactory. The three is*Item checks share itemClass,
 * which prefers the metadata class and falls back to the URL's extension.
 */
package com.hpplay.dlna;

import java.util.Locale;

/** Time strings of the AVTransport service and the media kind of a DIDL-Lite item. */
public class DlnaUtils {
    /** "HH:MM:SS" of a time in ms; a negative time (nothing loaded) is "00:00:00". */
    public static String formatTimeFromMSInt(int ms) {
        if (ms < 0) {
            ms = 0;
        }
        // Integer division drops the sub-second part: 3725999 ms gives 3725 s, printed 01:02:05.
        // Hours do not wrap, so 100 hours prints as 100:00:00.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * ms of a REL_TIME target "H+:MM:SS" with an optional fraction ".F+" or ".F0/F1". Throws
     * NumberFormatException for anything else.
     */
    public static int parseSeekTime(String time) {
        // Splitting on ':' must give exactly three fields, so "1:02:03" passes while "62:03" and
        // "1:02:03:04" throw.
        String[] parts = time.trim().split(":");
        if (parts.length != 3) {
            throw new NumberFormatException("not H+:MM:SS: " + time);
        }
        String secondsPart = parts[2];
        int fractionMs = 0;
        int dot = secondsPart.indexOf('.');
        if (dot >= 0) {
            String fraction = secondsPart.substring(dot + 1);
            secondsPart = secondsPart.substring(0, dot);
            int slash = fraction.indexOf('/');
            if (slash >= 0) {
                int f0 = Integer.parseInt(fraction.substring(0, slash));
                int f1 = Integer.parseInt(fraction.substring(slash + 1));
                // F0/F1 is a fraction of a second: ".1/4" gives 1 * 1000 / 4 = 250 ms. A zero
                // denominator gives 0 instead of dividing by zero.
                fractionMs = f1 > 0 ? f0 * 1000 / f1 : 0;
            } else if (fraction.length() > 0) {
                // The digits are read as a decimal fraction and truncated: ".5" gives 500 ms and
                // ".1234" gives 123.
                fractionMs = (int) (Double.parseDouble("0." + fraction) * 1000);
            }
        }
        // Only the hours field is trimmed; minutes and seconds must be bare digits. "1:02:03.5"
        // gives ((1 * 60 + 2) * 60 + 3) * 1000 + 500 = 3723500. From 597 hours upward the int
        // result overflows and wraps.
        int hours = Integer.parseInt(parts[0].trim());
        int minutes = Integer.parseInt(parts[1]);
        int seconds = Integer.parseInt(secondsPart);
        return ((hours * 60 + minutes) * 60 + seconds) * 1000 + fractionMs;
    }

    public static boolean isAudioItem(DlnaMediaModel model) {
        // This is a prefix match on the lower-cased class, so subclasses such as
        // object.item.audioItem.musicTrack also count as audio.
        return itemClass(model).startsWith("object.item.audioitem");
    }

    public static boolean isVideoItem(DlnaMediaModel model) {
        // itemClass maps no extension to video, so this is true only when the metadata itself
        // names a video class.
        return itemClass(model).startsWith("object.item.videoitem");
    }

    public static boolean isImageItem(DlnaMediaModel model) {
        return itemClass(model).startsWith("object.item.imageitem");
    }

    /** The item's UPnP class, or when the metadata has none, the class its URL's extension implies. */
    private static String itemClass(DlnaMediaModel model) {
        String objectClass = model.getObjectClass();
        if (objectClass.length() > 0) {
            return objectClass.toLowerCase(Locale.US);
        }
        // Lower-casing first lets ".MP3" match. Cutting at '?' keeps a query such as "?a=b.c" from
        // supplying the extension.
        String path = model.getUrl().toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String extension = path.substring(path.lastIndexOf('.') + 1);
        // matches requires the whole extension to equal one alternative, so "mp3x" fails.
        if (extension.matches("mp3|aac|m4a|flac|wav|wma|ogg|ape")) {
            return "object.item.audioitem";
        }
        if (extension.matches("jpg|jpeg|png|gif|bmp|webp")) {
            return "object.item.imageitem";
        }
        // An empty result makes all three is*Item checks false.
        return "";
    }

    /** One level of XML entity escaping undone; &amp; last, so "&amp;lt;" becomes "&lt;". */
    static String unescapeXml(String text) {
        // Numeric references such as "&#60;" are not handled and pass through unchanged.
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
