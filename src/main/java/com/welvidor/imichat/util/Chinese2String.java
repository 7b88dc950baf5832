/*
 * Builds the result one char at a time. pinyin4j gives a Chinese character's readings in
 * lowercase, without tone digits and with ü written as v, and the first reading is appended. Any
 * char with no reading, such as a letter or digit, is appended unchanged, and null input gives "".
 */
package com.welvidor.imichat.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells Chinese characters in pinyin (first reading, no tones) so that names sort by letter;
 * every other character is kept.
 */
public class Chinese2String {

	private Chinese2String() {
	}

	public static String getPingYin(String src) {
		if (src == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				Log.e("Chinese2String", "bad pinyin format", e);
			}
			if (pinyin != null && pinyin.length > 0) {
				// For a character with several readings, only the first one returned is kept, so
				// it becomes a single syllable.
				sb.append(pinyin[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
