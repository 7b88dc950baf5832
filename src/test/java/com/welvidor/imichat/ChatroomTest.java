package com.welvidor.imichat;

import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.welvidor.imichat.entity.ChatroomMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The chat-room tab, a text room with two other phones in it, the notice, hide and leave. */
public class ChatroomTest extends AppTestBase {

	/** A second phone, logged in, that entered the room. */
	static ImiClient phoneInRoom(String imsi, String nick, String room) throws Exception {
		ImiClient c = new ImiClient("p4.chat.example", server.getPort());
		String[] acc = c.register(imsi);
		assertTrue(c.login(acc[0], acc[1]));
		c.send("do_set_user_info", nick, "", 2, 1990, 1, 1, 0, "", 0);
		c.await(28, 5000);
		c.send("do_start_session", room, 0, "");
		assertEquals(1, c.await(2, 5000).result);
		c.await(63, 5000);
		return c;
	}

	static String username(ImiClient c, String imsi) throws Exception {
		return c.register(imsi)[0];
	}

	/** The chat-room tab: expands the channel and opens the room at the child position. */
	static ChatroomWindowsActivity enterRoom(AppTestBase t, MainActivity main, int group, int child) {
		tapTab(main, 3);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.chatroom_list);
		assertTrue(t.host.runUntil(() -> list.getExpandableListAdapter().getGroupCount() == 3, 5000));
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(group), group, 0);
		assertTrue(t.host.runUntil(() -> list.getExpandableListAdapter().getChildrenCount(group) > 0, 5000));
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		ChatroomWindowsActivity room;
		// the server waits (as a network would) until the window has set itself up
		synchronized (server) {
			list.performItemClick(list.getChildAt(group + 1 + child), group + 1 + child, 0);
			room = t.host.runUntilTop(ChatroomWindowsActivity.class, 5000);
		}
		assertNotNull(room);
		assertTrue(t.host.runUntil(() -> SessionManager.isConnected(SessionManager.getCurrentChatroomSession()), 5000));
		return room;
	}

	static List<String> contents(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((ChatroomMessage) list.getAdapter().getItem(i)).getContent());
		}
		return out;
	}

	/** Long-presses the message row and picks the menu item with this title. */
	static void contextItem(ChatroomWindowsActivity room, int row, int title) {
		ListView list = room.getListView();
		ContextMenuBuilder menu = new ContextMenuBuilder(room);
		room.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, row, row));
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (room.getString(title).contentEquals(item.getTitle())) {
				room.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no item " + room.getString(title));
	}

	@Test
	public void twoPhonesAndTheAppTalkInARoomWhisperNoticeHideAndLeave() throws Exception {
		ImiClient bob = phoneInRoom(imsi + "1", "Bob", "chongqing");
		ImiClient carol = phoneInRoom(imsi + "2", "Carol", "chongqing");
		MainActivity main = startToMain("Alice");
		ChatroomWindowsActivity room = enterRoom(this, main, 0, 0);
		assertEquals("Chongqing", ((TextView) room.findViewById(R.id.option_title)).getText().toString());
		ListView list = room.getListView();

		// the app says to all; both phones get it
		((EditText) room.findViewById(R.id.message_input)).setText("hello room");
		room.findViewById(R.id.chat_send_button).performClick();
		assertEquals("hello room", bob.await(43, 5000).data[3]);
		assertEquals("hello room", carol.await(43, 5000).data[3]);

		// a phone says to all; the app shows it under its nickname
		bob.send("do_send_chat_msg", "chongqing", "hi all", 2, "");
		assertTrue(host.runUntil(() -> contents(list).contains("hi all"), 5000));
		ChatroomMessage fromBob = (ChatroomMessage) list.getAdapter().getItem(1);
		assertEquals("Bob:", fromBob.getTitle());
		carol.await(43, 5000);

		// the app whispers to Bob by his message's menu: only Bob gets it
		contextItem(room, 1, R.string.menu_chatroom_member_whisper_to);
		((EditText) room.findViewById(R.id.message_input)).setText("psst");
		room.findViewById(R.id.chat_send_button).performClick();
		ImiClient.Event w = bob.await(43, 5000);
		assertEquals("psst", w.data[3]);
		assertEquals("0", w.data[4]);
		carol.send("do_send_chat_msg", "chongqing", "carol here", 2, "");
		ImiClient.Event next = bob.await(43, 5000);
		assertEquals("carol here", next.data[3]);

		// the room notice scrolls in the notice line
		server.command("notice chongqing Be nice");
		assertTrue(host.runUntil(() -> "Be nice".equals(
				((TextView) room.findViewById(R.id.chatroom_notice_line)).getText().toString()), 5000));

		// Bob hidden: his next message is not shown, Carol's is
		contextItem(room, 1, R.string.menu_chatroom_member_hide);
		bob.send("do_send_chat_msg", "chongqing", "hidden words", 2, "");
		carol.send("do_send_chat_msg", "chongqing", "still here", 2, "");
		assertTrue(host.runUntil(() -> contents(list).contains("still here"), 5000));
		assertFalse(contents(list).contains("hidden words"));
		assertEquals("hidden words", carol.await(43, 5000).data[3]);

		// back asks 1043; OK leaves the room: Bob no longer sees the app among the members
		room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.step();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(host.runUntilTop(MainActivity.class, 5000));
		assertTrue(host.runUntil(() -> {
			bob.send("do_get_members_list_of_room", "chongqing");
			try {
				return bob.await(6, 5000).data.length == 1;
			} catch (InterruptedException e) {
				return false;
			}
		}, 10000));
		assertFalse(SessionManager.hasChatroomSession());
	}
}
