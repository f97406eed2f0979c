/*
 * Loads the native audio library when the class is first used and exposes its entry points as
 * native methods on one lazily made instance. Loading first tries the normal library path by name.
 * If that fails, it loads from a fixed system folder, picking the 64-bit folder when the first
 * supported ABI starts with arm64-v8a. Failures of the fallback are swallowed, so a missing
 * library shows up only as UnsatisfiedLinkError on the first native call.
 */
package com.hpplay.happyplay;

import android.os.Build;

public class aaceld
{
  private static aaceld sInstance = null;

  static
  {
    String name = "hpplayaudio";
    try
    {
      System.loadLibrary(name);
    }
    catch (UnsatisfiedLinkError e)
    {
      e.printStackTrace();
      // Fall back to the library in the system folders
      if (Build.VERSION.SDK_INT >= 21)
      {
        try
        {
          // The file name is built from the library name, so "hpplayaudio" becomes
          // libhpplayaudio.so in the chosen folder.
          if (getFirstSupportedABI().startsWith("arm64-v8a"))
            System.load("/system/lib64/lib" + name + ".so");
          else
            System.load("/system/lib/lib" + name + ".so");
        }
        catch (UnsatisfiedLinkError loadError)
        {
        }
      }
      else
      {
        try
        {
          System.load("/system/lib/lib" + name + ".so");
        }
        catch (UnsatisfiedLinkError loadError)
        {
        }
      }
    }
  }

  private static final String getFirstSupportedABI()
  {
    // Index 0 is the device's most preferred ABI.
    return Build.SUPPORTED_ABIS[0];
  }

  public static aaceld getInstance()
  {
    // Calling this static method first runs the static initializer, so the library load has
    // already been attempted before the instance exists.
    if (sInstance == null)
      sInstance = new aaceld();
    return sInstance;
  }

  public native void CloseFdkDecoder();

  public native int FdkDecodeAudio(short[] output, Integer outputLength, byte[] input, int inputLength);

  public native int FdkDecodeAudioFun1(byte[] input, int inputLength, byte[] output, int[] outputLength, String param, String extra);

  public native int FdkDecodeAudioFun10(byte[] input, int inputLength, byte[] output, int[] outputLength, int mode, String param);

  public native int FdkDecodeAudioFun11(byte[] input, int inputLength, byte[] output, int[] outputLength);

  public native int FdkDecodeAudioFun12(byte[] data, String param);

  public native int FdkDecodeAudioFun2(byte[] input, int inputLength, byte[] output, int[] outputLength);

  public native int FdkDecodeAudioFun3(byte[] input, int inputLength, byte[] output, int[] outputLength);

  public native void FdkDecodeAudioFun6(byte value);

  public native int FdkDecodeAudioFun7(byte[] data, int[] result);

  public native int FdkDecodeAudioFun8(byte[] input, int inputLength, byte[] output, int[] outputLength, int mode);

  public native int FdkDecodeAudioFun9(byte[] input, int inputLength, byte[] output, int[] outputLength, int mode);

  public native int InitFdkAacDecoder();

  public native int alacDecode(short[] output, Integer outputLength, byte[] input, int inputLength);

  public native int alacDestroy();

  public native int alacInit();

  public native void Wait(int millis);
}
