package com.zenberel.utils;

import net.valtanor.facemeanimations.MApplication;

/**
 * 
 * Convert dp to px
 * 
 */
public class DIPConvertor {

	// display density, 0 until initialized
	private static float scale = 0f;

	// lazily read the display density
	private static void init() {
		try {
			scale = MApplication.getInstance().getResources().getDisplayMetrics().density;
		} catch (NullPointerException e) {
			// If the application or resources are unavailable, density 1 is assumed and kept,
			// since scale is no longer 0.
			scale = 1;
		}
	}

	/**
	 * 
	 * Convert dp to px
	 * 
	 * @param dp
	 *            value to be converted
	 * @return value in pixels
	 */
	public static int dptopx(int dp) {
		if (scale == 0f) {
			init();
		}
		// With density 1.5, 10 dp gives 15 px.
		return Math.round(dp * scale);
	}

	/**
	 * 
	 * Convert px to dp
	 * 
	 * @param px
	 *            value to be converted
	 * @return value in DIP
	 */
	public static int pxtodp(int px) {
		if (scale == 0f) {
			init();
		}
		return Math.round(px / scale);
	}
}
