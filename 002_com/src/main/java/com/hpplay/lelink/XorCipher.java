/*
 * Converts a string to UTF-8 bytes and XORs each byte with one fixed key; running the output
 * through the same XOR gives the bytes back.
 */
package com.hpplay.lelink;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the report upload body: the UTF-8 bytes, each XORed with one key byte. The program
 * holds no encoder of its own for this body; the key is the one byte the program XORs its
 * digests with (mainServer.md5XorDigest).
 */
final class XorCipher {
    private static final int KEY = 0x78;

    static byte[] xorEncode(String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= KEY;
        }
        return bytes;
    }
}
