/*
 * Checks that the auto-exit broadcast opens the dialog with the continue button only during a
 * connected video call that has gone ten minutes without user action. Before the call the
 * broadcast must show no such dialog.
 */
package com.welvidor.imichat;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.AppHost;
import stubs.ImiClient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatAutoExitTest extends ChatTestBase {
	@Test
	public void onlyACallLeftIdleForTenMinutesAsksToExit() throws Exception {
		ChatWindowsActivity chat = openChat();
		String exit = chat.getString(R.string.dialog_btn_continue);
		chat.sendBroadcast(new Intent("com.welvidor.imichat.intent.action.AUTO_EXIT"));
		host.step();
		assertFalse(showing(exit));

		chat.findViewById(R.id.chat_video).performClick();
		ImiClient.Event invite = peerGets(13);
		peer.send("do_accept_session", me, invite.data[2]);
		// The field isConnect turns true once the peer's acceptance has reached the chat.
		assertTrue(host.runUntil(() -> (Boolean) ReflectionHelpers.getField(chat, "isConnect"), 5000));
		// the app stamps the user's last action with the wall clock, which the looper's clock does not move
		ReflectionHelpers.setField(chat, "mVideoLatestUserOPerationTime", System.currentTimeMillis() - 600000);
		// Ten minutes on the looper fire its scheduled checks; together with the backdated stamp,
		// the idle time reaches the 600000 ms limit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		host.step();
		assertTrue(showing(exit));
	}

	/**
	 * True only when the latest dialog is showing and one of its texts is the given button label.
	 */
	private static boolean showing(String button) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && AppHost.texts(d.getWindow().getDecorView()).contains(button);
	}
}
