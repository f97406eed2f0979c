/*
 * Static helpers for device facts. getMacAddress tries wlan0 and then eth0 through readFirstLine
 * and falls back to AirPlaySession's defaultMac. The four logoPartN methods cut LOGO into four
 * near-equal slices and return them as bytes; joining the slices in order rebuilds the text.
 */
package com.hpplay.happyplay;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Device helpers: the MAC address the mirror renderer is keyed with, and the logo the Mirror screen
 * shows outside zh locales. The logo art is not in the tree; a plain placeholder stands in for it
 * (a 118x56 solid blue-grey PNG), handed out as four chunks of its base64 text.
 */
public final class DeviceUtil
{
  private static final String LOGO = "iVBORw0KGgoAAAANSUhEUgAAAHYAAAA4CAIAAACnl5taAAAAZElEQVR42u3QQQkAAAgEsGtlBJ/2b2MKH8JgCZbq4VQUKFaMYsWKUawYxYoVo1ixYhQrRrFixShWrBjFilGsWDGKFStGsWIUK1aMYsWKUawYxYoVo1ixYhQrRrFixShWrBjFvyxexqy9eAX1/wAAAABJRU5ErkJggg==";

  /**
   * MAC of wlan0, else of eth0, as "xx:xx:xx:xx:xx:xx"; the session's default MAC when neither can
   * be read.
   */
  public static String getMacAddress()
  {
    String mac = readFirstLine("/sys/class/net/wlan0/address");
    // readFirstLine turns a missing file, a read error and an empty file all into "", so this one
    // check covers every failure.
    if (mac.equals("")) {
      mac = readFirstLine("/sys/class/net/eth0/address");
    }
    if (mac.equals("")) {
      mac = AirPlaySession.getInstance().defaultMac;
    }
    return mac;
  }

  /**
   * Returns the trimmed first line, or "" for a missing, unreadable or empty file. It never throws
   * IOException and always closes the reader it opened.
   */
  static String readFirstLine(String path)
  {
    BufferedReader reader = null;
    try
    {
      reader = new BufferedReader(new FileReader(path));
      String line = reader.readLine();
      return line == null ? "" : line.trim();
    }
    catch (IOException e)
    {
      return "";
    }
    finally
    {
      if (reader != null) {
        try
        {
          reader.close();
        }
        catch (IOException e) {}
      }
    }
  }

  private static byte[] logoPart(int index)
  {
    // Rounding up lets four slices cover the whole text: a length of 10 gives size 3 and the
    // slices [0,3), [3,6), [6,9) and [9,10). The min calls turn an index past the end into an
    // empty slice instead of an exception.
    int size = (LOGO.length() + 3) / 4;
    int start = Math.min(index * size, LOGO.length());
    int end = Math.min(start + size, LOGO.length());
    try
    {
      // Base64 text is ASCII, so UTF-8 yields one byte per char.
      return LOGO.substring(start, end).getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      return new byte[0];
    }
  }

  public static byte[] logoPart1()
  {
    return logoPart(0);
  }

  public static byte[] logoPart2()
  {
    return logoPart(1);
  }

  public static byte[] logoPart3()
  {
    return logoPart(2);
  }

  public static byte[] logoPart4()
  {
    return logoPart(3);
  }
}
