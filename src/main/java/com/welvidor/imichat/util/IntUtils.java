/*
 * Converts a string to an int with Integer.parseInt, returning the sentinel values instead of
 * throwing.
 */
package com.welvidor.imichat.util;

/**
 * 字符串转int
 * -1: 字符串为null或空
 * 0: 字符串不是数字
 */
public class IntUtils {
    private IntUtils()
    {
    }

	public static int str2Int(final String str) {
		int i = -1;
		if (null != str && 0 != str.length()) {
			i = 0;
			try {
				// A literal "0" or "-1" returns the same value as a failure.
				i = Integer.parseInt(str);
			} catch (NumberFormatException exp)
			{
				exp.printStackTrace();
			}
		}
		
		return i;
	}
}
