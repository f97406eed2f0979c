/*
 * Holds one fixed design size, read through ScreenAdapter.getDimension.
 */
package com.hpplay.premium;

/**
 * Sizes of the ad screen, in pixels of a 1920-wide design. ScreenAdapter scales them to the screen.
 */
public enum AdPosition {
	AD_MARGIN(20);

	final int designPixels;

	AdPosition(int designPixels) {
		this.designPixels = designPixels;
	}
}
