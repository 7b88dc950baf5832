package com.welvidor.imichat;

import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChatVoiceTest extends ChatTestBase {
	private static final AtomicInteger reads = new AtomicInteger();

	/** A microphone at 8 kHz, 16 bits: a read blocks until its bytes have been spoken. */
	private static final ShadowAudioRecord.AudioRecordSource MIC = new ShadowAudioRecord.AudioRecordSource() {
		@Override
		public int readInByteArray(byte[] data, int offset, int size, boolean block) {
			try {
				Thread.sleep(size / 16);
			} catch (InterruptedException e) {
				return 0;
			}
			Arrays.fill(data, offset, offset + size, (byte) 40);
			reads.incrementAndGet();
			return size;
		}
	};

	@Test
	public void aTapIsRefusedAsTooShortAndAVoiceHeldToTheLimitReachesTheFriend() throws Exception {
		startHttp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAudioRecord.setSource(MIC);
		ChatWindowsActivity chat = befriend(openChat());
		View talk = chat.findViewById(R.id.chat_attach_audio_show);

		// a tap: the finger is up once the microphone gave its first buffer
		press(talk, MotionEvent.ACTION_DOWN, 1);
		press(talk, MotionEvent.ACTION_UP, 0);
		assertTrue(host.runUntil(() -> ShadowToast.showedToast(chat.getString(R.string.chataudiorecordtmrshort)), 5000));

		// held until the 60 s limit: the limit's toast shows its picture, and the voice is sent
		assertTrue(host.runUntil(() -> (Boolean) ReflectionHelpers.getField(chat, "chatAudiClickable"), 5000));
		press(talk, MotionEvent.ACTION_DOWN, 8);
		((TimerTask) ReflectionHelpers.getField(chat, "task")).run(); // the limit timer's time is up
		assertTrue(host.runUntil(() -> ShadowToast.showedToast(chat.getString(R.string.audiorecordtmrout)), 5000));
		assertTrue(((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0) instanceof ImageView);
		ImiClient.Event voice = peerGets(76);
		assertEquals("0", voice.data[3]);
		assertTrue(voice.data[6].endsWith(".amr"));
	}

	/** A touch on the voice button; runs the app until the microphone gave that many more buffers. */
	private void press(View v, int action, int buffers) {
		int n = reads.get();
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		assertTrue(host.runUntil(() -> reads.get() >= n + buffers, 5000));
	}
}
