/*
 * Two peer clients message Alice, so the sessions tab shows two rows. Bob's stored state is then
 * set to 0 and his row's long-press menu is checked. Carol's avatar is tapped to open her profile.
 * Finally Carol's conversation is deleted through the long-press menu and a confirm dialog,
 * leaving only Bob's row and no stored messages for Carol.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.ChatService;
import com.welvidor.imichat.service.IBuddyService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.AppHost;
import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SessionRowTest extends AppTestBase {

	@Test
	public void avatarTapFollowsItsOwnRowAndDeleteRemovesTheSession() throws Exception {
		String[] bobNames = new String[2];
		ImiClient bob = SessionTabTest.peer(imsi, "Bob", bobNames);
		String[] carolNames = new String[2];
		ImiClient carol = SessionTabTest.peer(imsi, "Carol", carolNames);
		MainActivity main = startToMain("Alice");
		tapTab(main, 1);
		ListView list = (ListView) main.findViewById(R.id.session_list);
		bob.sendMessage(bobNames[0], "from bob", 1);
		// Each message is waited for before the next is sent, so the rows arrive one at a time.
		assertTrue(host.runUntil(() -> list.getChildCount() == 1, 10000));
		carol.sendMessage(carolNames[0], "from carol", 1);
		assertTrue(host.runUntil(() -> list.getChildCount() == 2, 10000));
		// Bob is a phone contact (as the contacts import or an SMS makes him): his avatar offers the SMS invitation
		IBuddyService buddies = BuddyService.getInstance(main);
		BuddyInfo b = buddies.queryByUsernameAll(bobNames[1]);
		b.setState(0);
		buddies.editBuddyInfo(b);
		SessionTabTest.row(host, list, "Bob").performLongClick();
		host.step();
		// With state 0, Bob's long-press menu holds only his name and "Delete conversation".
		assertEquals(Arrays.asList("Bob", "Delete conversation"), AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		ShadowDialog.getLatestDialog().cancel();
		host.step();
		// Carol's avatar opens her profile whatever row was long-pressed last
		SessionTabTest.row(host, list, "Carol").findViewById(R.id.buddy_show).performClick();
		OtherProfileActivity profile = host.runUntilTop(OtherProfileActivity.class, 5000);
		assertEquals(carolNames[1], profile.getIntent().getStringExtra("username"));
		profile.finish();
		host.step();
		// delete Carol's conversation (1023)
		SessionTabTest.row(host, list, "Carol").performLongClick();
		host.step();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Carol's menu is longer than Bob's, and position 3 is its delete entry, which leads to
		// the confirm dialog.
		menu.performItemClick(null, 3, 0);
		host.step();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppHost.texts(confirm.getWindow().getDecorView()).contains("Delete this conversation and its messages?"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> list.getChildCount() == 1, 5000));
		assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.nickname)).getText().toString());
		int carolId = buddies.getBuddyIdByUsername(carolNames[1]);
		// Once Carol's messages are removed, queryChatMessageOfBuddy returns null for her id
		// rather than an empty array.
		assertNull(ChatService.getInstance(main).queryChatMessageOfBuddy(carolId, 10, null));
	}
}
