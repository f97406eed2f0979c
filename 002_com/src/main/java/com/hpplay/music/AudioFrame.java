/*
 * One slot of AudioJitterBuffer's ring: decoded samples, a ready flag and a timestamp.
 */
package com.hpplay.music;

public final class AudioFrame {
    public boolean ready;
    public byte[] raw;
    public long timestamp;
    public short[] samples;
    public int size;
}
