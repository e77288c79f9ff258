/*
 * Classifies a candidate password by checking its characters against a fixed allowed set first,
 * then a minimum length of six, so a short password containing a space reports WRONG_SYMBOLS. A
 * null password throws.
 */
package com.zenberel.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Password {
	public enum Hint {
		CORRECT,
		WRONG_SYMBOLS,
		WRONG_PASSWORD
	};
	
	public static Hint isPasswordValid(String password) {		
		// Check symbols
		Pattern pattern = Pattern.compile("^[A-Za-z0-9~!@#$%^&*_=+?-]+$");
        Matcher matcher = pattern.matcher(password);
        if (!matcher.find()) {
        	return Hint.WRONG_SYMBOLS;
        }
        
        // Check length
        pattern = Pattern.compile("^.{6,}$");
        matcher = pattern.matcher(password);
        if (!matcher.find()) {
        	return Hint.WRONG_PASSWORD; 
        }
        
        return Hint.CORRECT;
	}
}
