package com.welvidor.imichat.util;

import java.nio.charset.StandardCharsets;

/**
 * The reversible, URL-safe form of an uploaded picture's file extension: UpLoadFile sends the
 * extension encoded, and DownLoadFile decodes the one in the download URL to name the local file.
 * The encoded form is the lowercase hex of the extension's UTF-8 bytes ("jpg" is "6a7067").
 */
public class Codec {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private Codec() {
	}

	public static String encode(String src) {
		if (src == null) {
			return null;
		}
		byte[] bytes = src.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}

	/** The text encode was given; text that encode cannot have made is returned as it is. */
	public static String decode(String src) {
		if (src == null || src.length() == 0 || src.length() % 2 != 0) {
			return src;
		}
		byte[] bytes = new byte[src.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(src.charAt(2 * i), 16);
			int low = Character.digit(src.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				return src;
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
