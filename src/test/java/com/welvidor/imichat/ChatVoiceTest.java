package com.welvidor.imichat;

import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChatVoiceTest extends ChatTestBase {
	private static volatile ChatWindowsActivity tapped;

	/**
	 * A microphone at 8 kHz, 16 bits: a read blocks until its bytes have been spoken; on a tap it
	 * gives one byte once the finger is up.
	 */
	private static final ShadowAudioRecord.AudioRecordSource MIC = new ShadowAudioRecord.AudioRecordSource() {
		@Override
		public int readInByteArray(byte[] data, int offset, int size, boolean block) {
			try {
				while (tapped != null && (Boolean) ReflectionHelpers.getField(tapped, "isRecording")) {
					Thread.sleep(10);
				}
				if (tapped != null) {
					size = 1;
				}
				Thread.sleep(size / 16);
			} catch (InterruptedException e) {
				return 0;
			}
			Arrays.fill(data, offset, offset + size, (byte) 40);
			return size;
		}
	};

	@Test
	public void aTooShortVoiceMessageIsRefusedAndAHeldOneReachesTheFriend() throws Exception {
		startHttp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAudioRecord.setSource(MIC);
		ChatWindowsActivity chat = befriend(openChat());
		View talk = chat.findViewById(R.id.chat_attach_audio_show);

		// a tap: released before the microphone gave more than a byte
		tapped = chat;
		hold(talk, 0);
		tapped = null;
		assertTrue(host.runUntil(() -> ShadowToast.showedToast(chat.getString(R.string.chataudiorecordtmrshort)), 5000));

		Thread.sleep(2100);
		hold(talk, 1500);
		ImiClient.Event voice = peerGets(76);
		assertEquals("0", voice.data[3]);
		assertTrue(voice.data[6].endsWith(".amr"));
	}

	private void hold(View v, long millis) throws InterruptedException {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		if (millis > 0) {
			host.step();
			Thread.sleep(millis);
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		host.step();
	}
}
