/*
 * A lazily created singleton that keeps the longer display side as the width and scales design
 * sizes by width/1920.
 */
package com.hpplay.premium;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Scales the ad screen's design sizes (AdPosition, for a 1920-wide screen) to this screen's width.
 */
public class ScreenAdapter {
	private static ScreenAdapter instance = null;
	private final int screenWidth;

	private ScreenAdapter(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Taking the larger side gives the landscape width even when the metrics are read in
		// portrait.
		this.screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
	}

	public static synchronized ScreenAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new ScreenAdapter(context.getApplicationContext());
		}
		return instance;
	}

	public int getDimension(AdPosition position) {
		// Multiplies before dividing, so integer division loses less: 20 at a width of 1280 gives
		// 20*1280/1920 = 13.
		return position.designPixels * screenWidth / 1920;
	}
}
