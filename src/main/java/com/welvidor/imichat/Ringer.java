package com.welvidor.imichat;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.SystemPreferencesUtils;

/**
 * Plays the prompt tones, when the user has them on (SystemPreferencesUtils.getPromptTone).
 * The app has no sounds of its own, so these are the system's tones.
 */
public class Ringer {
	private static final String TAG = "Ringer";
	private static ToneGenerator mToneGenerator;

	/**
	 * @param type 1 a new message, 2 a call invitation, 3 a friend's answer
	 */
	public static void ring(int type) {
		// the callers have no context to give; the app's screens are known to ImiNotification
		Activity activity = ImiNotification.getRunningActivity();
		if (activity == null) {
			activity = ImiNotification.getTopStopedActivity();
		}
		if (activity == null
				|| SystemPreferencesUtils.getPromptTone(activity) != SystemPreferencesUtils.ENABLE) {
			return;
		}
		if (mToneGenerator == null) {
			mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION,
					ToneGenerator.MAX_VOLUME);
		}
		Log.d(TAG, "ring " + type);
		switch (type) {
		case 1:
			mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 300);
			break;
		case 2:
			mToneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 3000);
			break;
		case 3:
			mToneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 300);
			break;
		}
	}
}
