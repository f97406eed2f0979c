/*
 * Decodes the Base64 PNG strings into new byte arrays on every call; the tips image can also be
 * fetched as two halves which, joined head then tail, give back the whole decoded image.
 */
package com.hpplay.images;

import android.util.Base64;

/**
 * Image bytes of the Mirror screen: the tips image (split in a head and a tail part) and the
 * fallback logo. The art is not in the tree; plain placeholders stand in for it: a 145x145 solid
 * dark slate PNG for the tips and a 118x56 solid blue-grey PNG for the logo.
 */
public final class ImageData {
    private static final String TIPS = "iVBORw0KGgoAAAANSUhEUgAAAJEAAACRCAIAAABMus10AAAA7ElEQVR42u3RMQ0AAAgEsVeDACb8K0MFA0mTU3BN9ehXsYCZmIkZMzETM2ZiJmbMxEzMmImZmIkZMzETM2ZiJmbMxEzMmImZmIkZMzETM2ZiJmbMxEzMmImZmDETMzETM2ZiJmbMxEzMmImZmDETMzETM2ZiJmbMxEzMmImZmDETMzFjJmZiJmbMxEzMmImZmDETMzFjJmZiJmbMxEzMmImZmDETMzFjJmZixswFZmImZszETMyYiZmYMRMzMWMmZmImZszETMyYiZmYMRMzMWMmZmLGzAJmYiZmzMRMzJiJmZgxEzMxYyZmOmsBySo1Qy0zVrwAAAAASUVORK5CYII=";
    private static final String LOGO = "iVBORw0KGgoAAAANSUhEUgAAAHYAAAA4CAIAAACnl5taAAAAZElEQVR42u3QQQkAAAgEsGtlBJ/2b2MKH8JgCZbq4VQUKFaMYsWKUawYxYoVo1ixYhQrRrFixShWrBjFilGsWDGKFStGsWIUK1aMYsWKUawYxYoVo1ixYhQrRrFixShWrBjFvyxexqy9eAX1/wAAAABJRU5ErkJggg==";

    /**
     * Decodes again on each call, so every caller gets its own array and the head and tail never
     * share storage.
     */
    private static byte[] tipsImage() {
        return Base64.decode(TIPS, Base64.DEFAULT);
    }

    public static byte[] tipsImageHead() {
        byte[] image = tipsImage();
        // The head takes half the length rounded down and the tail the rest, so a 7-byte image
        // splits into 3 and 4 bytes.
        byte[] head = new byte[image.length / 2];
        System.arraycopy(image, 0, head, 0, head.length);
        return head;
    }

    public static byte[] tipsImageTail() {
        byte[] image = tipsImage();
        byte[] tail = new byte[image.length - image.length / 2];
        // The tail starts at the same index where the head stops, so no byte is lost or repeated.
        System.arraycopy(image, image.length / 2, tail, 0, tail.length);
        return tail;
    }

    public static byte[] defaultLogo() {
        return Base64.decode(LOGO, Base64.DEFAULT);
    }
}
