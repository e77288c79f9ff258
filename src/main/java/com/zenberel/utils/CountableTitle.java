package com.zenberel.utils;

import android.content.Context;

import net.valtanor.facemeanimations.MApplication;

public class CountableTitle {

	private CountableTitle() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The form is picked from the last digit. Numbers ending in 10-20 take res_5_0. For example, 21
	 * takes res_1, 23 takes res_2_4 and 12 and 112 take res_5_0.
	 */
	public static String getTitle(int n, int res_1, int res_2_4, int res_5_0) {
		Context context = MApplication.getInstance();
		StringBuilder result = new StringBuilder();
		result.append(n);
		result.append(' ');
		int c = n % 10;
		if (n % 100 >= 10 && n % 100 <= 20) {
			result.append(context.getString(res_5_0));
		} else {
			if (c == 1) {
				result.append(context.getString(res_1));
			} else {
				if (c >= 2 && c <= 4) {
					result.append(context.getString(res_2_4));
				} else {
					result.append(context.getString(res_5_0));
				}
			}
		}
		return result.toString();
	}
}
