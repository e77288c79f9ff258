/*
 * Validates and reformats Russian phone numbers. toNormalizedForm turns input into "+7" plus ten
 * digits where it can, and each format method starts from that normalized string and reslices it,
 * so all outputs derive from one canonical form. call dials the normalized number through a system
 * intent.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PhoneNumber {

	public static boolean isValidNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		
		// Check for raw Russian number
		Pattern pattern = Pattern.compile("^(\\+7|7|8)\\d{10}$");
        Matcher matcher = pattern.matcher(number);
        if (matcher.find()) {
        	return true;
        }
        
        // Try to normalize this number to check raw number and decorated number
        pattern = Pattern.compile("^(\\+7|7|8)\\d{10}$");
        // Catches decorated input: "8 (912) 345-67-89" normalizes to "+79123456789" and passes.
        matcher = pattern.matcher(PhoneNumber.toNormalizedForm(number));
        if (matcher.find()) {
        	return true;
        }
        
        // One more check if it is not fulfilled plain phone number
        if (number.length() == 10) {
	        pattern = Pattern.compile("^\\d{10}$");
	        matcher = pattern.matcher(number);
	        if (matcher.find()) {
	        	return true;
	        }
        }
        
        return false;
	}
	
	public static String toNormalizedForm(String number) {
		if (TextUtils.isEmpty(number)) {
            return number;
        }
		
		number = number.trim();
		// Drops spaces, brackets and dashes but keeps "+", so "+7 912-345" becomes "+7912345".
		number = number.replaceAll("[^0-9+]", "");
		
		// Change first symbol from 8/7 to +7 if we have plain form number
		if ((number.startsWith("8") || number.startsWith("7")) && number.length() == 11) {
			number = "+7" + number.substring(1);
		}
		
		// Ten bare digits get the country code: "9123456789" becomes "+79123456789".
		if (number.length() == 10) {
			number = "+7" + number;
		}
		
		return number;
	}
	
	public static String toDecoratedForm(String number) {
		// +7(XXX)XXX-XX-XX
		if (TextUtils.isEmpty(number)) {
            return number;
        }
		
		number = PhoneNumber.toNormalizedForm(number);
		
		// Only a normalized twelve-character number is reformatted, giving "+7(912)345-67-89";
		// anything else is returned normalized.
		if (number.length() == 12) {
			number = String.format("+%c(%s)%s-%s-%s", number.charAt(1), number.substring(2, 5), number.substring(5, 8), number.substring(8, 10), number.substring(10));
		}
		
		return number;
	}
	
	public static String toPlainForm(String number) {
		if (TextUtils.isEmpty(number)) {
            return number;
        }
		
		number = PhoneNumber.toNormalizedForm(number);
		
		// e.g. "+79123456789" becomes "79123456789".
		if (number.startsWith("+")) {
			number = number.substring(1);
		}
		
		return number;
	}
	
	public static String toStupidForm(String number) {
		if (TextUtils.isEmpty(number)) {
            return number;
        }
		
		number = PhoneNumber.toNormalizedForm(number);
		
		if (number.length() == 12) {
			// e.g. "+79123456789" becomes "(912) 345-67-89", without the country code.
			number = String.format("(%s) %s-%s-%s", number.substring(2, 5), number.substring(5, 8), number.substring(8, 10), number.substring(10));
		}
		
		return number;
	}
	
	public static String toIdiotForm(String number) {
		if (TextUtils.isEmpty(number)) {
            return number;
        }
		
		number = PhoneNumber.toNormalizedForm(number);
		
		// e.g. "+79123456789" becomes "9123456789".
		if (number.startsWith("+7")) {
			number = number.substring(2);
		}
		
		return number;
	}
	
	public static boolean call(Context context, CharSequence number) {
		if (TextUtils.isEmpty(number)) {
            return false;
        }
		
		// Any exception while building or starting the call intent is swallowed and reported as
		// false.
		try {
			number = PhoneNumber.toNormalizedForm(number.toString());
			String uri = "tel:" + number;
		    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
		    context.startActivity(intent);
		    return true;
		}
		catch (Exception e) {
		}
		return false;
	}
}
