/*
 * Puts two other phones in the same video room, enters it from the room tab, and checks the member
 * list, a say-to picked from that list, and the one-vote rule for flowers and shoes. Bob's user
 * name comes from registering his IMSI again, and it is compared with the addressee field the
 * server relays.
 */
package com.welvidor.imichat;

import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A video room's remote view, its members (say-to one of them from the list) and its flower and shoes votes. */
public class ChatroomMembersTest extends AppTestBase {
	@Test
	public void membersListShowsBothOthersSaysToOneAndVotesOnce() throws Exception {
		ImiClient bob = ChatroomTest.phoneInRoom(imsi + "1", "Bob", "vip003");
		ImiClient carol = ChatroomTest.phoneInRoom(imsi + "2", "Carol", "vip003");
		String bobName = ChatroomTest.username(bob, imsi + "1");
		MainActivity main = startToMain("Alice");
		ChatroomWindowsActivity room = ChatroomTest.enterRoom(this, main, 2, 0);
		ChatCallTest.assertRedFramesDrawn(this, bob, room, R.id.chatroom_header_img_normal, R.id.chatroom_header_img_full);

		// the members: the host first, then Bob and Carol
		shadowOf(room).clickMenuItem(R.id.menuMemberList);
		ChatroomMemberActivity members = host.runUntilTop(ChatroomMemberActivity.class, 5000);
		assertNotNull(members);
		// The count is polled until three rows are listed; the title then reads the room name and
		// member count.
		assertTrue(host.runUntil(() -> members.getListAdapter().getCount() == 3, 5000));
		assertEquals("VIP 003: 3 members", ((TextView) members.findViewById(R.id.option_title)).getText().toString());
		ListView list = members.getListView();
		int bobRow = -1;
		// Row 0 is the host, so only rows 1 and 2 are checked; the last row named Bob wins.
		for (int i = 1; i < 3; i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.chatroom_member_name);
			bobRow = "Bob".equals(name.getText().toString()) ? i : bobRow;
		}
		assertTrue(bobRow > 0);

		// say to Bob, picked from the list
		ContextMenuBuilder menu = new ContextMenuBuilder(members);
		// The context menu is built for Bob's row, and its first item must be say-to.
		members.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, bobRow, bobRow));
		MenuItem sayTo = menu.getItem(0);
		assertEquals(members.getString(R.string.menu_chatroom_member_say_to), sayTo.getTitle().toString());
		members.onContextItemSelected(sayTo);
		// Say-to returns to the same room window, whose input hint now names Bob.
		assertEquals(room, host.runUntilTop(ChatroomWindowsActivity.class, 5000));
		EditText input = (EditText) room.findViewById(R.id.message_input);
		assertEquals("Me to Bob:", input.getHint().toString());
		input.setText("for you");
		room.findViewById(R.id.chat_send_button).performClick();
		ImiClient.Event e = bob.await(43, 5000);
		assertEquals("for you", e.data[3]);
		// Bob's copy has field 4 set to 1 and field 5 set to his user name. Carol receives the
		// text as well.
		assertEquals("1", e.data[4]);
		assertEquals(bobName, e.data[5]);
		assertEquals("for you", carol.await(43, 5000).data[3]);

		// a flower counts once; a second vote (shoes, from the menu) is refused
		Button flower = (Button) room.findViewById(R.id.chat_header_flower);
		flower.performClick();
		// The flower button's label shows the count, polled until it reads 1.
		assertTrue(host.runUntil(() -> "1".equals(flower.getText().toString()), 5000));
		shadowOf(room).clickMenuItem(R.id.menuVoteShoes);
		// A shoes vote after the flower is refused with a toast, and the shoes count stays 0.
		assertTrue(host.runUntil(() -> room.getString(R.string.chatroom_vote_full).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("0", ((Button) room.findViewById(R.id.chat_header_shoes)).getText().toString());
	}
}
