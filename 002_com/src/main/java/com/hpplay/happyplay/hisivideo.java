/*
 * Singleton exposing the native video methods init, destroy, queueInputBuffer, setWindowPos and
 * getPlayerStatus, whose library is chosen per device in the static block.
 */
package com.hpplay.happyplay;

import android.os.Build;

public class hisivideo
{
  private static hisivideo instance;

  public native int init();

  public native int destroy(int p0);

  public native int queueInputBuffer(byte[] p0, int p1, long p2);

  public native int setWindowPos(int p0, int p1, int p2, int p3);

  public native boolean getPlayerStatus();

  static
  {
    String libraryName = "hisivideo";
    try
    {
      // A product-prefix or fingerprint match wins over the API check. A listed product gives
      // "hisivideo_3798m" at any API level, another device on API 20 or below gives "hisivideo19",
      // and all others load "hisivideo".
      if ((Build.PRODUCT.startsWith("M311")) || (Build.PRODUCT.startsWith("Hi3796")) || (Build.PRODUCT.startsWith("HG680J")) || (Build.PRODUCT.startsWith("M321")) || (Build.PRODUCT.startsWith("Hi3798M")) || (Build.FINGERPRINT.contains("Hi3798M")))
        libraryName = libraryName + "_3798m";
      else if (Build.VERSION.SDK_INT <= 20)
        libraryName = "hisivideo19";
      System.loadLibrary(libraryName);
    }
    catch (UnsatisfiedLinkError e)
    {
      try
      {
        System.load("/system/lib/lib" + libraryName + ".so");
      }
      catch (UnsatisfiedLinkError e2)
      {
      }
    }
  }

  public static hisivideo getInstance()
  {
    if (instance == null)
      instance = new hisivideo();
    return instance;
  }
}
