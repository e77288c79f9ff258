/*
 * Converts loosely typed values, such as those read from org.json objects, into primitives and
 * strings. Null and JSONObject.NULL give zero, false or null; strings are parsed; numbers are
 * converted; any other type throws ClassCastException. parseDate builds on objToStr and objToLong
 * to accept either a "/Date(millis)/" string or a plain number.
 */
package com.zenberel.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ParseUtils {
	/**
	 * Captures the optionally negative digits inside "/Date(...)/".
	 */
	private static Pattern datePattern = Pattern.compile("/Date\\((-?\\d+)\\)/");

	public final static int objToInt(final Object x) {
		if (x == null || x.equals(JSONObject.NULL)) {
			return 0;
		}

		final Class<? extends Object> clas = x.getClass();
		if (clas.equals(String.class)) {
			final String str = (String) x;
			try {
				// Unparseable text such as "abc" or "3.5" yields 0 rather than an exception.
				return Integer.parseInt(str);
			} catch (final NumberFormatException e) {
				return 0;
			}

		} else if (x instanceof Number) {
			final Number number = (Number) x;
			// Fractions are truncated toward zero, e.g. 3.9 gives 3.
			return number.intValue();
		} else {
			throw new ClassCastException("Cannot parse int from " + x.getClass().toString());
		}
	}

	public final static boolean objToBoolean(final Object x) {
		if (x == null || x.equals(JSONObject.NULL)) {
			return false;
		}

		final Class<? extends Object> clas = x.getClass();
		if (clas.equals(String.class)) {
			final String str = (String) x;
			try {
				// Case-insensitive: "TRUE" gives true, while any other text, such as "yes" or "1",
				// gives false.
				return Boolean.parseBoolean(str);
			} catch (final NumberFormatException e) {
				return false;
			}
		} 
		else if (x instanceof Number) {
			final Number number = (Number) x;
			// Uses the int value, so 0.5 truncates to 0 and gives false.
			return number.intValue() != 0;
		}
		else if (x instanceof Boolean) {
			final Boolean num = (Boolean)x;
			return num;
		}
		else {
			throw new ClassCastException("Cannot parse boolean from " + x.getClass().toString());
		}
	}

	public final static long objToLong(final Object x) {
		if (x == null || x.equals(JSONObject.NULL)) {
			return 0;
		}

		final Class<? extends Object> clas = x.getClass();
		if (clas.equals(String.class)) {
			final String str = (String) x;
			try {
				return Long.parseLong(str);
			} catch (final NumberFormatException e) {
				return 0;
			}

		} else if (x instanceof Number) {
			final Number number = (Number) x;
			return number.longValue();
		} else {
			throw new ClassCastException("Cannot parse long from " + x.getClass().toString());
		}
	}

	public final static double objToDouble(final Object x) {
		if (x == null || x.equals(JSONObject.NULL)) {
			return 0.0;
		}

		final Class<? extends Object> clas = x.getClass();
		if (clas.equals(String.class)) {
			final String str = (String) x;
			try {
				return Double.parseDouble(str);
			} catch (final NumberFormatException e) {
				return 0;
			}
		} else if (x instanceof Number) {
			final Number number = (Number) x;
			return number.doubleValue();
		} else {
			throw new ClassCastException("Cannot parse double from " + x.getClass().toString());
		}
	}

	public final static String objToStr(final Object x) {
		if (x == null) {
			return null;
		} else if (x.equals(JSONObject.NULL)) {
			return null;
		} else {
			final Class<? extends Object> clas = x.getClass();
			if (clas.equals(String.class)) {
				return (String) x;
			} else if (x instanceof Number) {
				final Number number = (Number) x;
				return number.toString();
			} else {
				// Booleans and every other type that is neither String nor Number end here.
				throw new ClassCastException("Cannot parse string from " + x.getClass().toString());
			}
		}
	}
	
	public static long parseDate(Object x) {
		String input = objToStr(x);
		
		// Null, JSONObject.NULL and "" all give 0; a Boolean has already thrown ClassCastException
		// inside objToStr.
		if (TextUtils.isEmpty(input)) {
            return 0;
        }
		
		Matcher matcher = datePattern.matcher(input);
		// find searches anywhere in the text, so "/Date(1234)/" gives 1234; input without the
		// wrapper, such as "1234" or a Long, falls through to objToLong.
		if (matcher.find()) {
			String time = matcher.group(1);
			return Long.parseLong(time);
		}
		else {
			return objToLong(x);
		}		
	}
}
