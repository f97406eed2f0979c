/*
 * A callback trio for a long-running operation: one start, repeated current and total counts, then
 * a stop.
 */
package com.hpplay.happyplay;

/**
 * Progress callbacks. Nothing here enforces the call order or that current stays within total.
 */
public abstract interface ProgressListener
{
  public abstract void onStart();

  public abstract void onProgress(long current, long total);

  public abstract void onStop();
}
