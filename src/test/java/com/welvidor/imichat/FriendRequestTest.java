/*
 * Checks friend requests in both directions that end accepted. Alice finds Bob by search and sends
 * a request with a note through the result row's menu and MemberInviteActivity; Bob's client
 * accepts, and a second request to him is refused with a toast. Carol then sends a request that
 * appears in the sessions tab, and Alice accepts it in the chat dialog. friendsOf reads the
 * server's friend list through a client, and contents reads one buddy's stored messages through
 * ChatService, so each acceptance is checked both on the server and in the app's store.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.ChatService;
import com.welvidor.imichat.service.IBuddyService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AppHost;
import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class FriendRequestTest extends AppTestBase {

	/** The friend list the server keeps for the client's user. */
	private static String friendsOf(ImiClient c) throws InterruptedException {
		// The list comes back as one string, so callers test membership with contains.
		c.send("do_get_friend_list");
		return Arrays.toString(c.await(24, 5000).data);
	}

	private static List<String> contents(MainActivity main, int buddyId) {
		List<String> out = new ArrayList<String>();
		for (ChatMessage m : ChatService.getInstance(main).queryChatMessageOfBuddy(buddyId, 10, null)) {
			out.add(m.getContent());
		}
		return out;
	}

	@Test
	public void requestsEitherWayAcceptedMakeBothFriends() throws Exception {
		String[] bobNames = new String[2];
		ImiClient bob = SessionTabTest.peer(imsi, "Bob", bobNames);
		String me = bobNames[0];
		MainActivity main = startToMain("Alice");
		IBuddyService buddies = BuddyService.getInstance(main);
		// Alice finds Bob and asks him with a note; Bob accepts
		tapTab(main, 2);
		host.step();
		SearchDialTest.search(host, main, 1, bobNames[1]);
		SearchResultListActivity result = host.runUntilTop(SearchResultListActivity.class, 5000);
		host.step();
		// The long click opens the row's menu, and item 2 in it leads to MemberInviteActivity.
		result.getListView().getChildAt(0).performLongClick();
		host.step();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
		MemberInviteActivity invite = host.runUntilTop(MemberInviteActivity.class, 5000);
		((EditText) invite.findViewById(R.id.shared_edit)).setText("met you at the lake");
		invite.findViewById(R.id.shared_btn_ok).performClick();
		host.step();
		assertEquals("Friend request sent.", ShadowToast.getTextOfLatestToast());
		ImiClient.Event request = bob.await(31, 5000);
		// In the request event, data[1] carries Alice's username and data[2] her nickname.
		assertEquals(Arrays.asList(me, "Alice"), Arrays.asList(request.data[1], request.data[2]));
		assertTrue(Arrays.asList(request.data).contains("met you at the lake"));
		bob.answerFriend(request, true);
		assertTrue(host.runUntil(() -> {
			BuddyInfo b = buddies.queryByUsername(bobNames[1]);
			return b != null && b.getState() == 1;
		}, 5000));
		// The friendship must also exist in the server's list, not only in the app's store.
		assertTrue(friendsOf(bob).contains(me));
		// asking an existing friend again is refused before anything is sent
		result.getListView().getChildAt(0).performLongClick();
		host.step();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
		invite = host.runUntilTop(MemberInviteActivity.class, 5000);
		invite.findViewById(R.id.shared_btn_ok).performClick();
		host.step();
		assertEquals("Bob is already your friend.", ShadowToast.getTextOfLatestToast());
		// The search result is closed so that the sessions tab of main can be used next.
		result.finish();
		host.step();

		// Carol asks Alice: the request lands in the sessions tab, and Alice accepts it in the chat (1066)
		String[] carolNames = new String[2];
		ImiClient carol = SessionTabTest.peer(imsi, "Carol", carolNames);
		carol.addFriend(me, "hello");
		tapTab(main, 1);
		ListView sessions = (ListView) main.findViewById(R.id.session_list);
		assertTrue(host.runUntil(() -> AppHost.texts(sessions).contains("Carol wants to add you as a friend. Note: hello"), 5000));
		View carolRow = SessionTabTest.row(host, sessions, "Carol");
		// The position comes from indexOfChild because Bob's session row also exists and Carol's
		// row need not be first.
		sessions.performItemClick(carolRow, sessions.indexOfChild(carolRow), 0);
		assertNotNull(host.runUntilTop(ChatWindowsActivity.class, 5000));
		AlertDialog apply = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppHost.texts(apply.getWindow().getDecorView()).contains("Friend request"));
		apply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		ImiClient.Event answer = carol.await(29, 5000);
		assertEquals(1, answer.result);
		assertEquals(me, answer.data[0]);
		assertTrue(friendsOf(carol).contains(me));
		assertTrue(host.runUntil(() -> {
			BuddyInfo c = buddies.queryByUsername(carolNames[1]);
			return c != null && c.getState() == 1;
		}, 5000));
		// the acceptor's conversation tells of her own answer only
		host.runUntil(() -> false, 1000);
		// The acceptance notice comes before the request in the list that contents returns.
		assertEquals(Arrays.asList("You and Carol are friends now.", "Carol wants to add you as a friend. Note: hello"),
				contents(main, buddies.getBuddyIdByUsername(carolNames[1])));
		// Bob's conversation holds only his acceptance notice, with no entry for the request Alice
		// sent.
		assertEquals(Arrays.asList("Bob accepted your friend request."), contents(main, buddies.getBuddyIdByUsername(bobNames[1])));
	}
}
