/*
 * One buffered audio slot: decoded samples, ready flag and timestamp.
 */
package com.hpplay.audio;

public final class AudioFrame
{
  public boolean ready;
  public short[] pcm;
  public int[] data;
  public long timestamp;
}
