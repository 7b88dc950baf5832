/*
 * Makes two friends on the server, then uses the friend list's context menu to remove Bob and to
 * blacklist Carl. Each action must take the row away, and it must also change the server: Bob's
 * friend list and Carl's block flag. The server then logs the app out. While it is out, both
 * friends message it, and after it logs in again only Bob's message appears in the sessions tab.
 */
package com.welvidor.imichat;

import android.content.DialogInterface;
import android.widget.ListView;

import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.util.PreferencesUtils;

import org.junit.Test;

import stubs.AppHost;
import stubs.ImiClient;

import static com.welvidor.imichat.BuddyListTest.contextItem;
import static com.welvidor.imichat.BuddyListTest.friendOf;
import static com.welvidor.imichat.BuddyListTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BuddyRemoveTest extends AppTestBase {
	@Test
	public void removingAndBlockingReachTheServerAndTheList() throws Exception {
		ImiClient bob = friendOf(imsi, "Bob", 1);
		ImiClient carlPhone = friendOf(imsi, "Carl", 2);
		String carl = BuddyListTest.lastUser;
		MainActivity main = startToMain("Alice");
		ListView list = (ListView) main.findViewById(R.id.main_list);
		assertTrue(host.runUntil(() -> rows(list).toString().contains("Carl"), 10000));
		// The app's own username, used for the server lookups and as the message target.
		String me = PreferencesUtils.getUserName(main);

		contextItem(main, "Bob", main.getString(R.string.menu_buddy_remove));
		host.step();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.runUntil(() -> !rows(list).toString().contains("Bob"), 10000));
		// The server's answer to Bob's request for his friend list must hold one entry once the
		// removal is done.
		bob.send("do_get_friend_list");
		assertEquals(1, bob.await(24, 5000).data.length);

		contextItem(main, "Carl", main.getString(R.string.menu_buddy_addToBlackList));
		host.step();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.runUntil(() -> !rows(list).toString().contains("Carl"), 10000));
		assertTrue(BuddyService.getInstance(main).isBlockBuddy(carl));
		// A "1" in the second field is the server's block flag for Carl under the app's account.
		assertArrayEquals(new String[] { "", "1" }, server.friend(me, carl));

		// while the app is logged out, the server keeps Bob's message for it but drops the blocked Carl's
		server.command("exit " + me);
		assertTrue(host.runUntil(() -> dialogTexts().contains(main.getString(R.string.dialog_btn_relogin)), 10000));
		carlPhone.sendMessage(me, "from Carl", 1);
		// Each send is awaited with event 46 so that both messages reach the server before the app
		// logs in again.
		carlPhone.await(46, 5000);
		bob.sendMessage(me, "from Bob", 1);
		bob.await(46, 5000);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Relogging builds a new MainActivity; the check on identity tells it apart from the old
		// one.
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && host.top() != main, 20000));
		// Tab 1 holds the session list, in which offline messages appear after login.
		tapTab((MainActivity) host.top(), 1);
		ListView sessions = (ListView) host.top().findViewById(R.id.session_list);
		assertTrue(host.runUntil(() -> AppHost.texts(sessions).contains("from Bob"), 10000));
		assertFalse(AppHost.texts(sessions).contains("from Carl"));
	}
}
