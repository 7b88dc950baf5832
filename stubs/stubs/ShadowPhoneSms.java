/*
 * Stand-in for the phone's SMS encoder, which Robolectric's SmsManager cannot reach (no telephony
 * service): divideMessage splits a text into SMS parts as a GSM phone does, 160 characters in one
 * part or 153 each in a multipart SMS for 7-bit text, 70 or 67 for other text. Sending stays
 * Robolectric's own (it records each SMS).
 */
package stubs;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

@Implements(SmsManager.class)
public class ShadowPhoneSms extends ShadowSmsManager {
	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		boolean sevenBit = text.chars().allMatch(c -> c < 0x80);
		int single = sevenBit ? 160 : 70, part = text.length() <= single ? single : (sevenBit ? 153 : 67);
		ArrayList<String> parts = new ArrayList<String>();
		for (int i = 0; i < text.length(); i += part) {
			parts.add(text.substring(i, Math.min(text.length(), i + part)));
		}
		return parts;
	}
}
