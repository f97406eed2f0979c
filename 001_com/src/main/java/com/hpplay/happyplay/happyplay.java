/*
 * Provides a lazily created singleton exposing native methods from a library that is loaded when
 * the class initializes. The library name depends on PlayerState's platformLevel and the device's
 * SDK level.
 */
package com.hpplay.happyplay;

import android.os.Build;
import android.view.Surface;

public class happyplay
{
	static private happyplay s_this;
	/**
	 * Static initializers run in textual order, so player is set before the static block below
	 * reads player.platformLevel.
	 */
	static private PlayerState player = PlayerState.getInstance();

	public native int func1();
	public native void func2();
	public native int func3(byte inputStream[], int length, long position);

	public native int func5(byte[] data, int length, int a, int b, int c);
	public native int func10(byte[] rtspData, int length, long position);
	public native boolean func15(Surface surface);
	public native void func16(byte result);
	public native void func9(int flag, int benable, int disable);

	public native void func11(int duration);

	/**
	 * Returns the same object after the first call; the constructor itself does no work.
	 */
	public static happyplay getInstance()
	{
		if (s_this == null)
			s_this = new happyplay();

		return s_this;
	}

	static {
		try {
			String libraryName = "hpplayvideo";
			// The "19" library is chosen only for platformLevel 0 on API 19 or later.
			if (player.platformLevel == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				libraryName = libraryName + "19";

			// A load failure is printed, and later native calls throw UnsatisfiedLinkError.
			System.loadLibrary(libraryName);
		}
		catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}
}
