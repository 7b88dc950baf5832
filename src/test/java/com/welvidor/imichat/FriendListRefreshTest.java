/*
 * Checks that a friend list arriving after the first one is applied as well. Carol sets a
 * signature on the server before Alice starts. After the first list is stored, Carol sends a
 * request, Alice accepts it in the chat dialog, and the main list must then show Carol's row with
 * the server's signature.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.welvidor.imichat.service.BuddyService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppHost;
import stubs.ImiClient;

import static com.welvidor.imichat.BuddyListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A friend list asked for later (here after accepting a request in the chat) is applied too, not only the first. */
public class FriendListRefreshTest extends AppTestBase {
	@Test
	public void aFriendAcceptedInTheChatGetsTheServersDataInTheList() throws Exception {
		String[] names = new String[2];
		ImiClient carol = SessionTabTest.peer(imsi, "Carol", names);
		carol.send("do_set_user_info", "Carol", "sig from the server", 0, 1990, 1, 1, 2, "", 0);
		carol.await(28, 5000);
		MainActivity main = startToMain("Alice");
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// the first friend list (it starts with the user's own entry) is applied
		assertTrue(host.runUntil(() -> BuddyService.getInstance(main).queryByUsernameAll(names[0]) != null, 10000));

		carol.addFriend(names[0], "hello");
		tapTab(main, 1);
		ListView sessions = (ListView) main.findViewById(R.id.session_list);
		assertTrue(host.runUntil(() -> sessions.getAdapter().getCount() == 1, 5000));
		sessions.performItemClick(sessions.getAdapter().getView(0, null, sessions), 0, 0);
		ChatWindowsActivity chat = host.runUntilTop(ChatWindowsActivity.class, 5000);
		assertNotNull(chat);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		// A result of 1 on Carol's side confirms the acceptance before the test goes back to the
		// list.
		assertEquals(1, carol.await(29, 5000).result);
		chat.finish();
		host.runUntilTop(MainActivity.class, 5000);
		// Tab 0 is shown again so that the rows checked are those of the refreshed friend list.
		tapTab(main, 0);
		assertTrue(host.runUntil(() -> rows(list).toString().contains("sig from the server"), 10000));
	}
}
