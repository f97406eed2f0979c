/*
 * Lazily created singleton exposing the native methods of the video library picked in the static
 * block; it has no instance fields, and every method except getInstance is a native call.
 */
package com.hpplay.happyplay;

import android.os.Build;
import android.view.Surface;

public class happyplay
{
  private static AirPlaySession airPlaySession;
  private static happyplay instance;

  public native void func2();

  public native int func5(byte[] p0, int p1, int p2, int p3, int p4);

  public native void func11(int p0);

  public native boolean func15(Surface p0);

  public native void func16(byte p0);

  /**
   * Picks the native library before any native method runs. It loads "hpplayvideo19" when
   * AirPlaySession.decoderType is 0 on API 19+, and "hpplayvideo" otherwise.
   */
  static
  {
    // The static block runs on first use of this class, so decoderType must be set in
    // AirPlaySession before then; a later change does not reload the library.
    airPlaySession = AirPlaySession.getInstance();
    String libraryName = "hpplayvideo";
    try
    {
      if ((airPlaySession.decoderType == 0) && (Build.VERSION.SDK_INT >= 19))
        libraryName = libraryName.concat("19");
      System.loadLibrary(libraryName);
    }
    catch (UnsatisfiedLinkError e)
    {
      try
      {
        // If both loads fail, the error is swallowed and the class still loads, so the first
        // native call throws UnsatisfiedLinkError.
        System.load("/system/lib/lib" + libraryName + ".so");
      }
      catch (UnsatisfiedLinkError e2)
      {
      }
    }
  }

  public static happyplay getInstance()
  {
    if (instance == null)
      instance = new happyplay();
    return instance;
  }

  public native int func1();

  public native int func3(byte[] p0, int p1, long p2);

  public native void func9(int p0, int p1, int p2);

  public native int func10(byte[] p0, int p1, long p2);
}
