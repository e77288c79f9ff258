/*
 * Loads typefaces from the application's assets by path and caches them in a static map, so each
 * asset is created only once. getDefaultTypeface uses the same cache with a fixed path.
 */
package com.zenberel.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

import net.valtanor.facemeanimations.MApplication;

public class FontsManager {

	private static final String defaultFont = "fonts/baveuse.otf";

	private static HashMap<String, Typeface> cachedFonts = new HashMap<String, Typeface>();

	public static Typeface getTypeface(String typefaceName) {
		Typeface typeface = cachedFonts.get(typefaceName);
		if (typeface == null) {
			try {
				AssetManager am = MApplication.getContext().getAssets();
				typeface = Typeface.createFromAsset(am, typefaceName);
				if (typeface == null) {
					throw new RuntimeException("Font " + typefaceName
							+ " was not found in the assets.");
				}
				cachedFonts.put(typefaceName, typeface);
			} catch (Exception error) {
				throw new RuntimeException("Font " + typefaceName
						+ " was not found in the assets.");
			}
		}
		return typeface;
	}

	public static Typeface getDefaultTypeface() {
		return getTypeface(defaultFont);
	}

}
