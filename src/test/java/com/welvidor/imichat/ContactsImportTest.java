/*
 * Checks that phone contacts whose numbers belong to registered users join the friend list, that
 * users who register later are offered at the next login, and that blocking or removing such a row
 * also changes the server's friendship. The user helper registers a client, logs it in, sets its
 * nickname and binds a phone number, and asserts that the bind answer's result is 1. Contacts are
 * put into PhoneStore before startToMain, so the import on the first start already sees them. The
 * matched row shows the phone book's name, "Carol Home", not the nickname. Stored contacts are
 * looked up by phone number through BuddyService.
 */
package com.welvidor.imichat;

import android.content.DialogInterface;
import android.widget.ListView;

import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.util.PreferencesUtils;

import org.junit.Test;

import stubs.AppHost;
import stubs.ImiClient;
import stubs.PhoneStore;

import static com.welvidor.imichat.BuddyListTest.contextItem;
import static com.welvidor.imichat.BuddyListTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ContactsImportTest extends AppTestBase {
	/** A user who has bound the phone number to the account. */
	private ImiClient user(String nick, String phone) throws Exception {
		ImiClient c = new ImiClient("p4.chat.example", server.getPort());
		// Adding nick to imsi gives each helper user an account apart from the app's own; login
		// uses the first two entries that register returns.
		String[] a = c.register(imsi + nick);
		assertTrue(c.login(a[0], a[1]));
		c.send("do_set_user_info", nick, "", 0, 1990, 1, 1, 5, "", 0);
		// Waiting for the answer to the info request before binding keeps the two requests in
		// order.
		c.await(28, 5000);
		c.send("do_bind_phone_with_username", phone);
		assertEquals(1, c.await(7, 5000).result);
		return c;
	}

	@Test
	public void importedContactsWhoUseTheAppJoinTheListAndLaterOnesAreOffered() throws Exception {
		user("Carol", "13800000001");
		// The contact is stored as "+86 138-0000-0001" but bound as "13800000001", so the match
		// must hold across the prefix and the dashes.
		PhoneStore.addContact(1, "Carol Home", "+86 138-0000-0001");
		PhoneStore.addContact(2, "Dave", "13900000002");
		MainActivity main = startToMain("Alice");
		ListView list = (ListView) main.findViewById(R.id.main_list);
		assertTrue(host.runUntil(() -> rows(list).toString().contains("Carol Home"), 10000));
		// the server holds the matched contact as a friend: blocking the row is done there too
		String me = PreferencesUtils.getUserName(main);
		// The username is read back from the app's store by phone, because user returns only the
		// client.
		String carol = BuddyService.getInstance(main).queryByPhone("13800000001").getBuddy_username();
		contextItem(main, "Carol Home", main.getString(R.string.menu_buddy_addToBlackList));
		host.step();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.runUntil(() -> BuddyService.getInstance(main).isBlockBuddy(carol), 10000));
		// After blocking, the server's friendship entry for the pair must read "" then "1".
		assertArrayEquals(new String[] { "", "1" }, server.friend(me, carol));
		BuddyInfo dave = BuddyService.getInstance(main).queryByPhone("13900000002");
		// Dave has no account yet, so his imported contact stays at state 0.
		assertEquals(0, dave.getState());
		// The default of 1 makes this assert fail unless the app really wrote 0.
		assertEquals(0, PreferencesUtils.getIntValue(main, "isRegister", 1));

		// Dave joins later: the next start (here a new login after being logged out) offers him
		user("Dave", "13900000002");
		// The server logs the user out, so the relogin runs the contact check again, this time
		// with Dave registered.
		server.command("exit " + me);
		assertTrue(host.runUntil(() -> dialogTexts().contains(main.getString(R.string.dialog_btn_relogin)), 10000));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The expected offer is built from the same format string with "Dave", so the assert
		// follows the resource text.
		String offer = String.format(main.getString(R.string.buddylinearlayout_newregisterbuddy_one), "Dave");
		assertTrue(host.runUntil(() -> dialogTexts().contains(offer), 20000));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		NewRegisterBuddyListActivity found = host.runUntilTop(NewRegisterBuddyListActivity.class, 5000);
		ListView foundList = found.getListView();
		assertEquals("[Dave]", AppHost.texts(foundList.getAdapter().getView(0, null, foundList)).toString());

		// and removing the offered contact from the list removes the friendship on the server
		String daveName = BuddyService.getInstance(main).queryByPhone("13900000002").getBuddy_username();
		assertNotNull(server.friend(me, daveName));
		// The offer list is closed so that MainActivity is on top again for the context menu.
		found.finish();
		contextItem(host.runUntilTop(MainActivity.class, 5000), "Dave", main.getString(R.string.menu_buddy_remove));
		host.step();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.runUntil(() -> server.friend(me, daveName) == null, 10000));
	}
}
