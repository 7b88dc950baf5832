package com.welvidor.imichat;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;

public class ChatSwitchTest extends ChatTestBase {
	@Test
	public void aChatSwitchedToAStrangerIsATextChatWithoutTheFriendsRights() throws Exception {
		ChatWindowsActivity chat = befriend(openChat());
		chat.onNewIntent(new Intent(chat, ChatWindowsActivity.class)
				.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", "10009999")
				.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", "Carol"));
		host.step();
		assertEquals("10009999", ReflectionHelpers.getField(chat, "mBuddyUserName"));
		assertFalse((Boolean) ReflectionHelpers.getField(chat, "isVideo"));
		assertFalse((Boolean) ReflectionHelpers.getField(chat, "isBuddy"));
	}
}
