/*
 * Checks dates written year-month-day: a regex tests the shape, and a non-lenient Calendar tests
 * the range.
 */
package com.welvidor.imichat.util;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtils {

	private static final Pattern DATE = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})$");

	private DateUtils() {
	}

	/** Whether the text is a real calendar date written "y-m-d", e.g. "1988-8-18". */
	public static boolean isValidDate(String date) {
		if (date == null) {
			return false;
		}
		Matcher m = DATE.matcher(date.trim());
		if (!m.matches()) {
			return false;
		}
		Calendar calendar = Calendar.getInstance();
		// Non-lenient mode makes getTime throw on out-of-range fields instead of rolling over, so
		// "2001-2-29" is rejected rather than becoming March 1.
		calendar.setLenient(false);
		calendar.clear();
		calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
				Integer.parseInt(m.group(3)));
		try {
			calendar.getTime();
		} catch (IllegalArgumentException e) {
			return false;
		}
		return true;
	}
}
