/*
 * Runs a video call that the befriended peer starts and the app accepts. It then checks the timer
 * on the looper's ticks, that camera frames reach the peer, and that the peer's frames are drawn
 * in the normal and full views. The camera must close with the preview surface and stay closed
 * through a pause and a resume. Audio must pass both ways. Tapping the video button ends the call,
 * tells the peer and releases the static audio track.
 */
package com.welvidor.imichat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.welvidor.imichat.protocol.PtsWrapper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.AppHost;
import stubs.ImiClient;
import stubs.ShadowPhoneDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatCallTest extends ChatTestBase {
	@Test
	public void aCallFromTheFriendIsAcceptedTimedKeepsItsCameraRightThenHungUp() throws Exception {
		ChatWindowsActivity chat = befriend(openChat());
		chat.finish();
		// Finishing the chat returns to MainActivity, so the peer's call arrives at the main
		// screen rather than an open chat.
		host.runUntilTop(MainActivity.class, 5000);
		peer.send("do_start_session", me, 1, "");
		host.runUntilTop(ChatAVInvitedActivity.class, 5000);
		// One step lets the invited activity show its accept dialog before it is fetched.
		host.step();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ChatWindowsActivity call = host.runUntilTop(ChatWindowsActivity.class, 5000);
		// Accepting must send the peer event 63, whose second field is the app's username.
		assertEquals(me, peerGets(63).data[1]);
		assertTrue(host.runUntil(() -> AppHost.texts(call.getWindow().getDecorView()).contains("00:00"), 5000));
		// the timer shows the wall clock's seconds since the call began, on the looper's ticks
		TextView timer = call.findViewById(R.id.chat_header_timer);
		// Each try advances the looper by one second; the text comparison works because the timer
		// is zero-padded mm:ss, so "00:02" and later sort at or after it.
		assertTrue(host.runUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return timer.getText().toString().compareTo("00:02") >= 0;
		}, 10000));

		// the preview's surface opens the camera, whose frames reach the peer; the peer's frames are drawn
		SurfaceView preview = call.findViewById(R.id.chatbuddy_header_img_2);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// The camera field is set only once the preview surface is ready, so the test waits for it
		// before feeding a frame.
		assertTrue(host.runUntil(() -> ReflectionHelpers.getField(call, "mCamera") != null, 5000));
		shadowOf((Camera) ReflectionHelpers.getField(call, "mCamera")).invokePreviewCallback(new byte[] { 5, 6, 7 });
		assertTrue(host.runUntil(() -> "BQYH".equals(peerGets(66).data[0]), 10000));
		// The peer's frames must show first in the small view, then full screen after a tap.
		assertRedFramesDrawn(this, peer, call, R.id.chatbuddy_header_img_1, R.id.chatbuddy_header_img_full);

		// the camera closes with the preview surface and stays closed over a pause and resume
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceDestroyed(holder);
		}
		call.onPause();
		call.onResume();
		// The null field shows that the resume did not reopen the camera without a surface.
		assertNull(ReflectionHelpers.getField(call, "mCamera"));

		// the call's audio: the peer gets what the microphone records, and the app plays what the peer sends
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				Arrays.fill(b, off, off + len, (byte) 7);
				return len;
			}
		});
		// The test decodes the Base64 field of the peer's event 66 and checks that its first byte
		// is the 7 the fake microphone filled in.
		assertTrue(host.runUntil(() -> Base64.getDecoder().decode(peerGets(66).data[0])[0] == 7, 10000));
		// A CopyOnWriteArrayList lets the listener add buffers while the check streams over the
		// list without a ConcurrentModificationException.
		List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.add(bytes));
		// This relay data is sent with both sizes 0, unlike the 176 by 144 video frames, and its
		// bytes must come out of an AudioTrack unchanged.
		peer.send("do_send_relay_data", Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3, 4 }), 0, 0);
		assertTrue(host.runUntil(() -> played.stream().anyMatch(b -> Arrays.equals(b, new byte[] { 1, 2, 3, 4 })), 5000));

		// A second tap on the video button hangs up; the peer then gets event 20, naming the app's
		// user in its first field.
		call.findViewById(R.id.chat_video).performClick();
		ImiClient.Event end = peerGets(20);
		assertEquals(me, end.data[0]);
		assertTrue(host.runUntil(() -> ReflectionHelpers.getStaticField(PtsWrapper.class, "track") == null, 5000));
	}

	/**
	 * The phone sends a red video frame: the activity draws it on its normal view; a tap on it goes
	 * full screen, where the next frame is drawn.
	 */
	static void assertRedFramesDrawn(AppTestBase t, ImiClient phone, Activity a, int normalView, int fullView) {
		// A 176 by 144 frame takes 176 × 144 × 2 = 50688 bytes. Each pixel's two bytes, 0x00 and
		// then 0xf8, read as 0xF800, which sets all five red bits and leaves green and blue at
		// zero, so the drawn pixel is pure red.
		byte[] red = new byte[176 * 144 * 2];
		for (int i = 0; i < red.length; i += 2) {
			red[i + 1] = (byte) 0xf8; // RGB 565, little-endian
		}
		ShadowPhoneDisplay.Holder normal = (ShadowPhoneDisplay.Holder) ((SurfaceView) a.findViewById(normalView)).getHolder();
		phone.send("do_send_relay_data", Base64.getEncoder().encodeToString(red), 176, 144);
		// The fake display holder counts the frames posted to it, so a count above zero shows the
		// frame was drawn.
		assertTrue(t.host.runUntil(() -> normal.posted() > 0, 5000));
		// The centre pixel is checked so that scaling to the surface cannot push the test onto an
		// edge.
		assertEquals(Color.RED, normal.screen().getPixel(normal.screen().getWidth() / 2, normal.screen().getHeight() / 2));
		// A step before the tap lets the first frame's drawing finish.
		t.host.step();
		a.findViewById(normalView).performClick();
		ShadowPhoneDisplay.Holder full = (ShadowPhoneDisplay.Holder) ((SurfaceView) a.findViewById(fullView)).getHolder();
		phone.send("do_send_relay_data", Base64.getEncoder().encodeToString(red), 176, 144);
		// Only a posted frame is required on the full view; its colour was already checked on the
		// normal view.
		assertTrue(t.host.runUntil(() -> full.posted() > 0, 5000));
	}
}
