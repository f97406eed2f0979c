/*
 * Singleton with native init, destroy, input queueing and status methods, from a library chosen
 * when the class loads: "hpplaymirror" when /system/lib/libskyplaymirror.so exists, and
 * "hisimirror" otherwise.
 */
package com.hpplay.happyplay;

import android.os.Build;

import java.io.File;

public class hisimirror
{
  private static hisimirror instance;

  public native int init();

  public native int destroy(int p0);

  public native int queueInputBuffer(byte[] p0, int p1);

  public native boolean getPlayerStatus();

  static
  {
    File libraryFile = new File("/system/lib/libskyplaymirror.so");
    String libraryName;
    if (libraryFile.exists())
      libraryName = "hpplaymirror";
    else
      libraryName = "hisimirror";
    // Logged only if Logger was enabled before this class loaded.
    Logger.info("Server", Build.FINGERPRINT);
    try
    {
      System.loadLibrary(libraryName);
    }
    catch (UnsatisfiedLinkError e)
    {
      e.printStackTrace();
      try
      {
        // Falls back to the absolute system path; a second failure is ignored, leaving the native
        // methods unlinked.
        System.load("/system/lib/lib" + libraryName + ".so");
      }
      catch (UnsatisfiedLinkError e2)
      {
      }
    }
  }

  public static hisimirror getInstance()
  {
    if (instance == null)
      instance = new hisimirror();
    return instance;
  }
}
