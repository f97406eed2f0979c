/*
 * Switchable front for android.util.Log: while disabled, which is the default, each method writes
 * nothing and returns 0; once enabled, it returns Log's own result.
 */
package com.hpplay.happyplay;

import android.util.Log;

public final class Logger
{
  /**
   * One static switch for the whole process, so setEnabled affects every caller at once.
   */
  private static boolean enabled = false;

  public static void setEnabled(boolean value)
  {
    enabled = value;
  }

  public static int debug(String tag, String msg)
  {
    if (!enabled)
      return 0;
    return Log.d(tag, msg);
  }

  public static int verbose(String tag, String msg)
  {
    if (!enabled)
      return 0;
    return Log.v(tag, msg);
  }

  public static int info(String tag, String msg)
  {
    if (!enabled)
      return 0;
    return Log.i(tag, msg);
  }

  public static int warn(String tag, String msg)
  {
    if (!enabled)
      return 0;
    return Log.w(tag, msg);
  }

  public static int error(String tag, String msg)
  {
    if (!enabled)
      return 0;
    return Log.e(tag, msg);
  }
}
