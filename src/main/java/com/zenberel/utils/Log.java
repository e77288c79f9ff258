package com.zenberel.utils;

/**
 * The app's logging, over android.util.Log with one tag.
 */
public class Log {
	public static final boolean LOG_ENABLED = true;
	private static final String TAG = "FaceMe";

	public static void v(String message) {
		if (LOG_ENABLED) android.util.Log.v(TAG, String.valueOf(message));
	}

	public static void d(String message) {
		if (LOG_ENABLED) android.util.Log.d(TAG, String.valueOf(message));
	}

	public static void d(String tag, String message) {
		if (LOG_ENABLED) android.util.Log.d(TAG, tag + ": " + message);
	}

	public static void i(String message) {
		if (LOG_ENABLED) android.util.Log.i(TAG, String.valueOf(message));
	}

	public static void w(String message) {
		if (LOG_ENABLED) android.util.Log.w(TAG, String.valueOf(message));
	}

	public static void e(String message) {
		if (LOG_ENABLED) android.util.Log.e(TAG, String.valueOf(message));
	}
}
