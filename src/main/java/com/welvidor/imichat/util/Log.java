/*
 * Each method passes its tag, message and throwable unchanged to the android.util.Log method of
 * the same name; only the debug, info and error levels exist here, and nothing is filtered.
 */
package com.welvidor.imichat.util;

/**
 * The app's logging; hands every call on to android.util.Log.
 */
public class Log {

	private Log() {
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		android.util.Log.d(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
