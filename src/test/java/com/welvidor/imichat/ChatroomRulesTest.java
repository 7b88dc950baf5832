package com.welvidor.imichat;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A full room, the random room (and what may come while it is looked for), kicked out (1096). */
public class ChatroomRulesTest extends AppTestBase {
	@Test
	public void fullRoomRandomRoomAndKick() throws Exception {
		ChatroomTest.phoneInRoom(imsi + "1", "Bob", "lovechat");
		ChatroomTest.phoneInRoom(imsi + "2", "Carol", "lovechat");
		MainActivity main = startToMain("Alice");

		// the full room refuses the entry: a toast, the window closes, no room session is left
		tapTab(main, 3);
		android.widget.ExpandableListView list = (android.widget.ExpandableListView) main.findViewById(R.id.chatroom_list);
		assertTrue(host.runUntil(() -> list.getExpandableListAdapter().getGroupCount() == 3, 5000));
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(host.runUntil(() -> list.getExpandableListAdapter().getChildrenCount(1) == 2, 5000));
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		synchronized (server) {
			list.performItemClick(list.getChildAt(3), 3, 0);
			host.step();
		}
		assertTrue(ShadowToast.getTextOfLatestToast(), host.runUntil(() -> main.getString(R.string.chatroom_limit_full).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertNotNull(host.runUntilTop(MainActivity.class, 5000));
		assertFalse(SessionManager.hasChatroomSession());

		ChatroomWindowsActivity room;
		synchronized (server) {
			// while the random room is looked for (the server is held): a call control, a notice
			// without data and the member list come before any room is known
			main.findViewById(R.id.random).performClick();
			room = host.runUntilTop(ChatroomWindowsActivity.class, 5000);
			host.app().sendBroadcast(new Intent("com.welvidor.imichat.intent.action.BUDDY_CALL_CONTROL")
					.putExtra("com.welvidor.imichat.intent.extra.RCL_USERNAME", "10000099"));
			PtsWrapper.callback(81, 0);
			host.step();
			shadowOf(room).clickMenuItem(R.id.menuMemberList);
			host.step();
			host.step();
			assertEquals(room, host.top());
		}
		assertTrue(host.runUntil(() -> SessionManager.isConnected(SessionManager.getCurrentChatroomSession()), 5000));
		String uid = SessionManager.getUserName(SessionManager.getCurrentChatroomSession());
		assertFalse(((TextView) room.findViewById(R.id.option_title)).getText().toString().isEmpty());

		// kicked out for spam: dialog 1096 names the reason, OK closes the room
		server.command("kick " + uid + " " + PreferencesUtils.getUserName(main) + " 2");
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
		assertEquals(String.format(main.getString(R.string.kick_off), main.getString(R.string.kick_off_reason_spam)),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(host.runUntilTop(MainActivity.class, 5000));
		assertFalse(SessionManager.hasChatroomSession());
	}

}
