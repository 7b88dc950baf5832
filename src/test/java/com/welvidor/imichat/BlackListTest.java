/*
 * Checks the blacklist screen, which is reached from the last row of the settings list. Two
 * friends are made and blocked through the server before the app first starts, and the guide is
 * then run. Unblocking Bob must clear his block flag on the server and close the cursor the list
 * showed. Dan deletes the app's account, after which unblocking him fails with a toast and his
 * entry stays. Deleting that entry from the context menu must leave the list empty and Dan
 * unblocked. The settings row then shows its plain content text, and Bob reappears in the friend
 * list.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;
import stubs.AppStart;
import stubs.ImiClient;

import static com.welvidor.imichat.BuddyListTest.friendOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The blacklist, from the settings; unblock and delete through the server. */
public class BlackListTest extends AppTestBase {
	@Test
	public void anUnblockedFriendLeavesTheBlacklistAndReturnsToTheFriendList() throws Exception {
		friendOf(imsi, "Bob", 1);
		String bob = BuddyListTest.lastUser;
		// Dan's client is kept open because it later deletes the app's account from the server.
		ImiClient danPhone = friendOf(imsi, "Dan", 2);
		String dan = BuddyListTest.lastUser;
		ImiClient me = new ImiClient("p4.chat.example", server.getPort());
		String[] a = me.register(imsi);
		me.login(a[0], a[1]);
		me.send("do_set_block_member", bob, 1);
		// Each block is awaited before the next is sent, so both are stored on the server before
		// the app logs in and loads its lists.
		me.await(23, 5000);
		me.send("do_set_block_member", dan, 1);
		me.await(23, 5000);
		me.close();

		AppStart.runGuide(host, startApp(GuideActivity.class), "Alice");
		MainActivity main = host.runUntilTop(MainActivity.class, 20000);
		// Dan is blocked second, so seeing him blocked in the app means the blocked list has
		// arrived from the server.
		assertTrue(host.runUntil(() -> BuddyService.getInstance(main).isBlockBuddy(dan), 10000));
		shadowOf(main).clickMenuItem(R.id.menuSystemSet);
		SystemProfileActivity settings = host.runUntilTop(SystemProfileActivity.class, 5000);
		ListView rows = (ListView) settings.findViewById(R.id.system_profile_list);
		// The blacklist entry is taken to be the settings list's last row; position and id are
		// both passed as that index.
		int last = rows.getCount() - 1;
		rows.performItemClick(rows.getAdapter().getView(last, null, rows), last, last);
		BlackListActivity black = host.runUntilTop(BlackListActivity.class, 5000);
		ListView list = (ListView) black.findViewById(R.id.black_list_view);
		// Rows are read from the remark view of freshly built views, here in the order Bob then
		// Dan.
		assertEquals("[Bob, Dan]", names(list).toString());
		// The cursor is held now so the test can later prove the requery released it.
		Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.step();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.runUntil(() -> names(list).toString().equals("[Dan]"), 10000));
		// The server's record of Bob as the app's friend now carries "0" in its second field,
		// where a blocked friend carries "1".
		assertArrayEquals(new String[] { "", "0" }, server.friend(a[0], bob));
		assertTrue(shown.isClosed()); // the requeried list let go of the cursor it showed

		// the server refuses to unblock someone who is no longer a friend there: the entry stays
		danPhone.send("do_delete_member", a[0]);
		// Waiting for event 30 makes sure the deletion is done on the server before the app tries
		// to unblock Dan.
		danPhone.await(30, 5000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.step();
		press(DialogInterface.BUTTON_POSITIVE);
		// The failure shows only as the buddylinearlayout_fail toast, so the test polls the latest
		// toast text.
		assertTrue(host.runUntil(() -> black.getString(R.string.buddylinearlayout_fail).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals("[Dan]", names(list).toString());

		// the avatar opens the profile of the user in that row of the requeried list
		list.getAdapter().getView(0, null, list).findViewById(R.id.block_user_icon).performClick();
		OtherProfileActivity other = host.runUntilTop(OtherProfileActivity.class, 5000);
		assertEquals(dan, other.getIntent().getStringExtra("username"));
		other.finish();
		host.runUntilTop(BlackListActivity.class, 5000);

		View row = list.getAdapter().getView(0, null, list);
		// A long press is imitated by calling the activity's context-menu hooks directly, with row
		// 0 as the menu info.
		black.onCreateContextMenu(new BuddyListTest.Menu(black), list, new AdapterView.AdapterContextMenuInfo(row, 0, 0));
		black.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(0)); // delete
		host.step();
		press(DialogInterface.BUTTON_POSITIVE);
		// An empty adapter means the delete went through and the list was requeried.
		assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 0, 10000));
		assertFalse(BuddyService.getInstance(black).isBlockBuddy(dan));

		black.finish();
		settings = host.runUntilTop(SystemProfileActivity.class, 5000);
		// The settings list is reused from before the blacklist opened, and a fresh view of its
		// last row shows the updated content.
		View blackRow = rows.getAdapter().getView(last, null, rows);
		assertEquals(settings.getString(R.string.black_list_content1),
				((TextView) blackRow.findViewById(R.id.sysprofile_item_content)).getText().toString());
		assertTrue(blackRow.isClickable()); // the row takes the tap itself: the list opens nothing
		settings.finish();
		ListView friends = (ListView) host.runUntilTop(MainActivity.class, 5000).findViewById(R.id.main_list);
		// Bob, unblocked earlier, is listed again among friends, matched by name in the row texts.
		assertTrue(host.runUntil(() -> BuddyListTest.rows(friends).toString().contains("Bob"), 10000));
	}

	/**
	 * Presses the alert dialog's button, then steps the app so that the click's work runs.
	 */
	private void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.step();
	}

	/**
	 * Builds one fresh view for each adapter position and collects its remark text; an empty
	 * adapter gives an empty list.
	 */
	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.block_user_remark)).getText().toString());
		}
		return out;
	}
}
