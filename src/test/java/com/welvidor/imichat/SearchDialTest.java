/*
 * Uses the search tab's type list to search by account and by dial number, with the shared search
 * helper that fills InputActivity and confirms. A peer client, Bob, binds a phone number before
 * Alice starts. The test checks the not-found toast, the long-press menu on a result, and the
 * blacklisted-user dialog after Bob is blocked locally. It also checks the toasts for an invalid
 * and an unknown number, and that dialing Bob's number opens a chat that reaches Bob's client.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.IBuddyService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.AppHost;
import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchDialTest extends AppTestBase {

	/** Picks a search of the search tab and types the text into its input screen. */
	static void search(AppHost host, MainActivity main, int item, String text) {
		ListView types = (ListView) main.findViewById(R.id.search_type_list);
		// The position in the type list selects the kind of search; this file uses 1 for account
		// and 3 for dial, and SearchTest uses 0 and 2.
		types.performItemClick(types.getChildAt(item), item, item);
		InputActivity input = host.runUntilTop(InputActivity.class, 5000);
		((EditText) input.findViewById(R.id.shared_edit)).setText(text);
		input.findViewById(R.id.shared_btn_ok).performClick();
		host.step();
	}

	@Test
	public void accountSearchResultMenuBlockedUserAndDialByNumber() throws Exception {
		String[] names = new String[2];
		ImiClient bob = SessionTabTest.peer(imsi, "Bob", names);
		// The test waits for the server's answer to the bind before Alice starts, so the dial
		// search at the end can match the number.
		bob.send("do_bind_phone_with_username", "13812345678");
		bob.await(7, 5000);
		MainActivity main = startToMain("Alice");
		tapTab(main, 2);
		host.step();
		search(host, main, 1, "99999999");
		assertTrue(host.runUntil(() -> "No user has this account.".equals(ShadowToast.getTextOfLatestToast()), 5000));
		search(host, main, 1, names[1]);
		SearchResultListActivity result = host.runUntilTop(SearchResultListActivity.class, 5000);
		ListView list = result.getListView();
		host.step();
		list.getChildAt(0).performLongClick();
		host.step();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("Bob", "Video call", "View profile", "Add friend"), AppHost.texts(menu.getWindow().getDecorView()));
		// Item 1 opens the profile, as the next check confirms, so the "Bob" text in the dialog is
		// not one of the list's items.
		menu.getListView().performItemClick(null, 1, 0);
		OtherProfileActivity profile = host.runUntilTop(OtherProfileActivity.class, 5000);
		assertEquals(names[1], profile.getIntent().getStringExtra("username"));
		profile.finish();
		host.step();
		// a blocked user gets dialog 1037 instead of a chat
		IBuddyService buddies = BuddyService.getInstance(main);
		// The block is set straight through BuddyService rather than the UI. It is lifted again
		// below by buddy id, so the dial part runs with Bob unblocked.
		buddies.setBlockBuddy(buddies.newBuddyInfo(names[1], "-1", 0, "Bob"), 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.step();
		assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Blacklisted user"));
		ShadowDialog.getLatestDialog().dismiss();
		buddies.setBlockBuddy(buddies.getBuddyIdByUsername(names[1]), 1);
		result.finish();
		host.step();
		// dial: no mobile number, a number no user has, then Bob's number, which find turns into a call to Bob
		search(host, main, 3, "12345");
		assertEquals("The phone number is not valid.", ShadowToast.getTextOfLatestToast());
		search(host, main, 3, "13900000000");
		assertTrue(host.runUntil(() -> "No IMIChat user has this number.".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// Waits for MainActivity to be back on top before the next search, so the type list
		// clicked is the main screen's.
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5000));
		search(host, main, 3, "13812345678");
		assertTrue(host.runUntilTop(ChatWindowsActivity.class, 5000) != null);
		// Each callFrom poll blocks for at most 50 ms, so runUntil keeps stepping the app between
		// polls for up to 10 s.
		assertTrue(host.runUntil(() -> callFrom(bob) != null, 10000));
	}

	/**
	 * Returns Bob's next event numbered 13 if it arrives within 50 ms, else null. A failed await
	 * (AssertionError) and an interrupt both count as no event yet.
	 */
	private static ImiClient.Event callFrom(ImiClient c) {
		try {
			return c.await(13, 50);
		} catch (AssertionError | InterruptedException e) {
			return null;
		}
	}
}
