package com.welvidor.imichat;

import android.app.NotificationManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidor.imichat.service.ChatService;

import org.junit.Test;

import stubs.AppHost;
import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionTabTest extends AppTestBase {

	/** A second phone: learns the app's username (names[0]) and logs in as a user of its own (names[1]). */
	static ImiClient peer(String appImsi, String nick, String[] names) throws Exception {
		ImiClient c = new ImiClient("p4.chat.example", server.getPort());
		names[0] = c.register(appImsi)[0];
		String[] u = c.register(appImsi + nick);
		names[1] = u[0];
		assertTrue(c.login(u[0], u[1]));
		c.send("do_set_user_info", nick, "", 1, 1990, 1, 1, 0, "", 0);
		c.await(28, 5000);
		return c;
	}

	/** The row of the list whose nickname is nick. */
	static View row(AppHost host, ListView list, String nick) {
		host.runUntil(() -> list.getChildCount() > 0, 1000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			if (nick.equals(((TextView) r.findViewById(R.id.nickname)).getText().toString())) {
				return r;
			}
		}
		throw new AssertionError("no row " + nick + " in " + AppHost.texts(list));
	}

	@Test
	public void missedAndOnlineMessagesLandInTheSessionsTabAsUnread() throws Exception {
		String[] names = new String[2];
		ImiClient bob = peer(imsi, "Bob", names);
		// while Alice is away: a message, a position and a picture wait on the server
		bob.sendMessage(names[0], "while you were away", 1);
		bob.send("do_send_p2p_mappos", names[0], 2, 116397, 39908);
		bob.send("do_send_p2p_attach", names[0], 3, 1, 1234, "key", "http://upload.service.example/f/1.jpg");
		MainActivity main = startToMain("Alice");
		tapTab(main, 1);
		ListView list = (ListView) main.findViewById(R.id.session_list);
		assertTrue(host.runUntil(() -> list.getChildCount() == 1, 10000));
		// online: voice, a position and a message with an emoticon; all six count as unread
		bob.send("do_send_p2p_attach", names[0], 4, 0, 2345, "key", "http://upload.service.example/f/2.amr");
		bob.send("do_send_p2p_mappos", names[0], 5, 116397, 39908);
		bob.sendMessage(names[0], "hi [smile]", 6);
		assertTrue(host.runUntil(() -> AppHost.texts(list).contains("6"), 10000));
		View row = list.getChildAt(0);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.nickname)).getText().toString());
		CharSequence msg = ((TextView) row.findViewById(R.id.message)).getText();
		assertEquals("hi [smile]", msg.toString());
		assertEquals(1, ((Spanned) msg).getSpans(0, msg.length(), ImageSpan.class).length);
		assertTrue(((TextView) row.findViewById(R.id.session_time)).getText().length() > 0);
		assertTrue(ChatService.getInstance(main).getNewMessageState());
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		ChatWindowsActivity chat = host.runUntilTop(ChatWindowsActivity.class, 5000);
		assertEquals(names[1], chat.getIntent().getStringExtra("com.welvidor.imichat.intent.extra.USER_NAME"));
		// opening the only unread conversation clears the tab's "new" mark
		assertFalse(ChatService.getInstance(main).getNewMessageState());
		// in the background a message shows in the status bar
		host.home();
		bob.sendMessage(names[0], "are you there", 7);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.runUntil(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(
				n -> AppHost.texts(n.contentView.apply(main, null)).contains("Bob: are you there")), 5000));
	}
}
