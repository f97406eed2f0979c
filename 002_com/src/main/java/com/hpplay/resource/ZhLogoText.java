/*
 * Splits one base64 string into three nearly equal byte slices, returned by logoPart1 to
 * logoPart3, which callers join in order.
 */
package com.hpplay.resource;

import java.io.UnsupportedEncodingException;

/**
 * The zh-locale logo of the Mirror screen, as the first three chunks of its base64 text (Mirror adds
 * the last chunk itself). The logo art is not in the tree; a plain placeholder stands in for it: a
 * 118x56 solid blue-grey PNG padded to a whole number of base64 groups, so the text Mirror appends
 * decodes to bytes after the PNG's end, which image decoders ignore.
 */
public final class ZhLogoText {
    private static final String LOGO = "iVBORw0KGgoAAAANSUhEUgAAAHYAAAA4CAIAAACnl5taAAAAZElEQVR42u3QQQkAAAgEsGtlBJ/2b2MKH8JgCZbq4VQUKFaMYsWKUawYxYoVo1ixYhQrRrFixShWrBjFilGsWDGKFStGsWIUK1aMYsWKUawYxYoVo1ixYhQrRrFixShWrBjFvyxexqy9eAX1/wAAAABJRU5ErkJgggAA";

    private static byte[] part(int index) {
        // size is the length divided by 3, rounded up, so the three parts always cover the whole
        // string: a length of 10 gives size 4 and parts 0-4, 4-8 and 8-10.
        int size = (LOGO.length() + 2) / 3;
        // The min calls keep both indexes inside the string, so a part past the end comes back
        // empty rather than throwing.
        int start = Math.min(index * size, LOGO.length());
        int end = Math.min(start + size, LOGO.length());
        try {
            return LOGO.substring(start, end).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch does not run in practice.
            return new byte[0];
        }
    }

    public static byte[] logoPart1() {
        return part(0);
    }

    public static byte[] logoPart2() {
        return part(1);
    }

    public static byte[] logoPart3() {
        return part(2);
    }
}
