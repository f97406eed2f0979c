/*
 * Provides a lazily created singleton over native methods from a library loaded at class
 * initialization. Devices whose Build.PRODUCT starts with "M321" load the "_3798m" variant
 * instead.
 */
package com.hpplay.happyplay;

import android.os.Build;

public class hisivideo
{
	static private hisivideo s_this;

	public native int init();
	public native int destroy(int id);
	public native int queueInputBuffer(byte outputStream[], int length, long position);
	public native int setWindowPos(int x, int y, int width, int height);
	public native boolean getPlayerStatus();

	public static hisivideo getInstance()
	{
		if (s_this == null)
			s_this = new hisivideo();

		return s_this;
	}

	static {
		try {
			String libraryName = "hisivideo";
			if (Build.PRODUCT.startsWith("M321")) {
				libraryName = libraryName + "_3798m";
			}
			System.loadLibrary(libraryName);
		}
		catch (UnsatisfiedLinkError e) {
			// A load failure is printed here, and later native calls then throw
			// UnsatisfiedLinkError.
			e.printStackTrace();
		}
	}
}
