/*
 * Checks that a friend request declined in either direction leaves no friendship, and that the app
 * refuses a new request once 500 friends are stored. Carol's request shows up in the sessions tab,
 * and Alice declines it in the chat dialog. Carol's answer must then carry result 0 and error 8,
 * and her server friend list must not contain Alice. Next Alice asks Bob from his session row's
 * long-click menu, Bob declines, and both buddies must then be stored with state 2. Finally 500
 * friends go straight into the local store, and the same request path must end with the limit
 * toast.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.IBuddyService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.AppHost;
import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FriendDeclineTest extends AppTestBase {

	@Test
	public void declinedRequestsEitherWayMakeNoFriendsAnd500AreTheLimit() throws Exception {
		String[] bobNames = new String[2];
		ImiClient bob = SessionTabTest.peer(imsi, "Bob", bobNames);
		// peer fills the array: entry 0 is used as the app user's name and entry 1 as the peer's.
		String me = bobNames[0];
		MainActivity main = startToMain("Alice");
		IBuddyService buddies = BuddyService.getInstance(main);
		tapTab(main, 1);
		ListView sessions = (ListView) main.findViewById(R.id.session_list);
		// Carol asks Alice, who declines in the chat (1066)
		String[] carolNames = new String[2];
		ImiClient carol = SessionTabTest.peer(imsi, "Carol", carolNames);
		carol.addFriend(me, "");
		assertTrue(host.runUntil(() -> AppHost.texts(sessions).contains("Carol wants to add you as a friend."), 5000));
		// Carol's request row is the only session so far, so position 0 opens her chat.
		sessions.performItemClick(sessions.getChildAt(0), 0, 0);
		ChatWindowsActivity chat = host.runUntilTop(ChatWindowsActivity.class, 5000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.step();
		ImiClient.Event answer = carol.await(29, 5000);
		// Wrapping both values in one list shows result and error together if the assert fails.
		assertEquals(Arrays.asList(0, 8), Arrays.asList(answer.result, answer.error));
		carol.send("do_get_friend_list");
		assertFalse(Arrays.toString(carol.await(24, 5000).data).contains(me));
		chat.finish();
		host.step();
		// Bob writes to Alice; she asks him from his row's menu, and he declines
		bob.sendMessage(me, "hi", 1);
		// Bob's message makes a second session row, which the long click then finds by name.
		assertTrue(host.runUntil(() -> sessions.getChildCount() == 2, 5000));
		SessionTabTest.row(host, sessions, "Bob").performLongClick();
		host.step();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The decor texts begin with the title "Bob", so the list items are Video call at 0, View
		// profile at 1 and Add friend at 2; index 2 therefore opens MemberInviteActivity.
		assertEquals(Arrays.asList("Bob", "Video call", "View profile", "Add friend", "Delete conversation"),
				AppHost.texts(menu.getWindow().getDecorView()));
		menu.getListView().performItemClick(null, 2, 0);
		MemberInviteActivity invite = host.runUntilTop(MemberInviteActivity.class, 5000);
		invite.findViewById(R.id.shared_btn_ok).performClick();
		host.step();
		bob.answerFriend(bob.await(31, 5000), false);
		assertTrue(host.runUntil(() -> AppHost.texts(sessions).contains("Bob declined your friend request."), 5000));
		// Both buddies end at state 2, whichever side declined.
		assertEquals(2, buddies.queryByUsernameAll(bobNames[1]).getState());
		assertEquals(2, buddies.queryByUsernameAll(carolNames[1]).getState());
		// with 500 friends Alice may ask no one more
		BuddyInfo[] friends = new BuddyInfo[500];
		// Usernames run from 20000000 to 20000499, all at state 1, which makes exactly 500
		// friends, the stated limit.
		for (int i = 0; i < friends.length; i++) {
			friends[i] = new BuddyInfo();
			friends[i].setBuddy_username(String.valueOf(20000000 + i));
			friends[i].setBuddy_nickname("Friend " + i);
			friends[i].setState(1);
		}
		buddies.insertBuddyInfos(friends);
		SessionTabTest.row(host, sessions, "Bob").performLongClick();
		host.step();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
		host.runUntilTop(MemberInviteActivity.class, 5000).findViewById(R.id.shared_btn_ok).performClick();
		host.step();
		assertEquals("You cannot have more than 500 friends.", ShadowToast.getTextOfLatestToast());
	}
}
