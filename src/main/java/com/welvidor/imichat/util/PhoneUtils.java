package com.welvidor.imichat.util;

import java.util.regex.Pattern;

/**
 * Mobile numbers: eleven digits starting with 13 to 19, optionally after the country code 86 or
 * +86.
 */
public class PhoneUtils {

	private static final Pattern MOBILE_NUMBER = Pattern.compile("^(\\+?86)?(1[3-9]\\d{9})$");

	private PhoneUtils() {
	}

	public static boolean isMobileNumber(String number) {
		return number != null && MOBILE_NUMBER.matcher(number).matches();
	}

	/** A mobile number without its country code; anything else is returned as it is. */
	public static String formatMobileNumber(String number) {
		if (!isMobileNumber(number)) {
			return number;
		}
		return number.substring(number.length() - 11);
	}
}
