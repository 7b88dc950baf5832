package com.welvidor.imichat;

import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** A stranger's call, accepted while a friend's chat is open, switches that chat to him (singleTop). */
public class ChatSwitchTest extends ChatTestBase {
	@Test
	public void aChatSwitchedToAStrangerByHisCallIsATextChatWithoutTheFriendsRightsAfterIt() throws Exception {
		ChatWindowsActivity chat = befriend(openChat());
		// the stranger Carol, on a third phone, is the peer from here on
		peer = new ImiClient("localhost", server.getPort());
		String[] carol = peer.register("46002" + System.nanoTime() % 1000000000L);
		peer.login(carol[0], carol[1]);
		peer.send("do_start_session", me, 1, "");
		host.runUntilTop(ChatAVInvitedActivity.class, 5000);
		host.step();
		assertFalse(chat.hasWindowFocus());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(me, peerGets(63).data[1]);
		assertSame(chat, host.top());
		assertEquals(carol[0], ReflectionHelpers.getField(chat, "mBuddyUserName"));
		assertTrue(chat.hasWindowFocus());

		chat.findViewById(R.id.chat_video).performClick();
		assertEquals(me, peerGets(20).data[0]);
		assertFalse((Boolean) ReflectionHelpers.getField(chat, "isVideo"));
		assertFalse((Boolean) ReflectionHelpers.getField(chat, "isBuddy"));
	}
}
