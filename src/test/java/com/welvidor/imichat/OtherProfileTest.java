/*
 * Opens a friend's profile from the buddy list's context menu and checks the fields loaded from
 * the server. It then feeds the profile a user-info broadcast that replaces the nickname, and sets
 * a remark through the menu's dialog. The remark must reach the server, the buddy list and a
 * freshly opened profile screen. The helpers that create the friend, read the list rows and open
 * context items are shared from BuddyListTest.
 */
package com.welvidor.imichat;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidor.imichat.protocol.UserInfo;
import com.welvidor.imichat.util.Globals;
import com.welvidor.imichat.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


import static com.welvidor.imichat.BuddyListTest.contextItem;
import static com.welvidor.imichat.BuddyListTest.friendOf;
import static com.welvidor.imichat.BuddyListTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OtherProfileTest extends AppTestBase {
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void aFriendsProfileShowsTheServersDataAndKeepsARemark() throws Exception {
		friendOf(imsi, "Bob", 3);
		String bob = BuddyListTest.lastUser;
		MainActivity main = startToMain("Alice");
		ListView list = (ListView) main.findViewById(R.id.main_list);
		assertTrue(host.runUntil(() -> rows(list).toString().contains("Bob"), 10000));

		contextItem(main, "Bob", main.getString(R.string.menu_buddy_profile));
		OtherProfileActivity profile = host.runUntilTop(OtherProfileActivity.class, 5000);
		assertTrue(host.runUntil(() -> text(profile, R.id.other_nick_value).equals("Bob"), 5000));
		assertEquals(bob, text(profile, R.id.other_account_value));
		assertEquals("sig of Bob", text(profile, R.id.other_signature_value));
		assertEquals("1990-3-4", text(profile, R.id.other_birth_value));
		// another user's info as BuddyLinearLayout hands it on
		UserInfo info = new UserInfo();
		info.username = bob;
		info.usernick = "Robert";
		// The broadcast carries a result of 1 and the UserInfo under Globals.EXTRA_GETINFO. The
		// wait below expects the open profile to redraw its nickname from it.
		profile.sendBroadcast(new Intent(Globals.ACTION_OTHER_BUDDYINFO)
				.putExtra("com.welvidor.imichat.intent.extra.RESULT", 1).putExtra(Globals.EXTRA_GETINFO, info));
		assertTrue(host.runUntil(() -> text(profile, R.id.other_nick_value).equals("Robert"), 5000));

		shadowOf(profile).clickMenuItem(R.id.add_remark);
		host.step();
		// The remark dialog's EditText has no id known to the test, so it is found by walking the
		// dialog's decor view.
		edit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Bobby");
		host.step();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.runUntil(() -> text(profile, R.id.friend_remark).equals("Bobby"), 5000));
		// The server's record for the pair of users comes back as the remark followed by a second
		// field of "0".
		assertArrayEquals(new String[] { "Bobby", "0" }, server.friend(PreferencesUtils.getUserName(main), bob));

		profile.finish();
		host.runUntilTop(MainActivity.class, 5000);
		// Back on the main screen, the row now carries the remark, and the context menu below is
		// found by "Bobby" rather than "Bob".
		assertTrue(rows(list).toString(), rows(list).toString().contains("Bobby"));
		contextItem(main, "Bobby", main.getString(R.string.menu_buddy_profile));
		OtherProfileActivity again = host.runUntilTop(OtherProfileActivity.class, 5000);
		assertEquals("Bobby", text(again, R.id.friend_remark));
	}

	/**
	 * Depth-first search: returns v if it is an EditText, else the first EditText among its
	 * children in child order, or null when the subtree has none.
	 */
	private static EditText edit(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = edit(((ViewGroup) v).getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}
}
