package com.welvidor.imichat.util;

import android.content.Context;

import com.welvidor.imichat.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps as the database stores them ("yyyy-MM-dd HH:mm:ss", which sort as text) and the
 * other forms the app shows or sends.
 */
public class TimeUtils {

	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_TIME_FOR_UPLOAD = "yyyyMMddHHmmss";
	private static final String TIME = "HH:mm:ss";

	private TimeUtils() {
	}

	public static String getCurrentDateTime() {
		return getDateTimeFromLong(System.currentTimeMillis());
	}

	/** The same moment without separators, as usage records need it (they end with a space). */
	public static String getCurrentDateTimeForUpload() {
		return new SimpleDateFormat(DATE_TIME_FOR_UPLOAD, Locale.US).format(new Date());
	}

	public static String getCurrentTime() {
		return new SimpleDateFormat(TIME, Locale.US).format(new Date());
	}

	public static String getDateTimeFromLong(long time) {
		return new SimpleDateFormat(DATE_TIME, Locale.US).format(new Date(time));
	}

	/** Milliseconds of a "yyyy-MM-dd HH:mm:ss" time stamp, 0 when there is none. */
	public static long getLongFromDateTime(String dateTime) {
		if (dateTime == null) {
			return 0;
		}
		try {
			return new SimpleDateFormat(DATE_TIME, Locale.US).parse(dateTime.trim()).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * How long ago a "yyyy-MM-dd HH:mm:ss" time stamp was, in the largest whole unit: seconds,
	 * minutes, hours, days or months. A time stamp that cannot be read is returned as it is.
	 */
	public static String getDistanceTime(String dateTime, Context context) {
		long time = getLongFromDateTime(dateTime);
		if (time == 0) {
			return dateTime;
		}
		long seconds = Math.max(0, (System.currentTimeMillis() - time) / 1000);
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;
		long months = days / 30;
		if (months > 0) {
			return context.getString(R.string.session_monthago, months);
		} else if (days > 0) {
			return context.getString(R.string.session_dayago, days);
		} else if (hours > 0) {
			return context.getString(R.string.session_hourago, hours);
		} else if (minutes > 0) {
			return context.getString(R.string.session_minuteago, minutes);
		}
		return context.getString(R.string.session_secondago, seconds);
	}
}
