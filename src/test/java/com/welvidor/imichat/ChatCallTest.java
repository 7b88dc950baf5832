package com.welvidor.imichat;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.time.Duration;

import stubs.AppHost;
import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatCallTest extends ChatTestBase {
	@Test
	public void aCallFromTheFriendIsAcceptedTimedKeepsItsCameraRightThenHungUp() throws Exception {
		ChatWindowsActivity chat = befriend(openChat());
		chat.finish();
		host.runUntilTop(MainActivity.class, 5000);
		peer.send("do_start_session", me, 1, "");
		host.runUntilTop(ChatAVInvitedActivity.class, 5000);
		host.step();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ChatWindowsActivity call = host.runUntilTop(ChatWindowsActivity.class, 5000);
		assertEquals(me, peerGets(63).data[1]);
		assertTrue(host.runUntil(() -> AppHost.texts(call.getWindow().getDecorView()).contains("00:00"), 5000));
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(AppHost.texts(call.getWindow().getDecorView()).contains("00:02"));

		// the camera follows the preview surface, also after the phone went to the background and back
		SurfaceView preview = call.findViewById(R.id.chatbuddy_header_img_2);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
		assertNotNull(ReflectionHelpers.getField(call, "mCamera"));
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceDestroyed(holder);
		}
		call.onPause();
		call.onResume();
		assertNull(ReflectionHelpers.getField(call, "mCamera"));

		call.findViewById(R.id.chat_video).performClick();
		ImiClient.Event end = peerGets(20);
		assertEquals(me, end.data[0]);
	}
}
