package com.welvidor.imichat;

import android.content.Intent;

import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.util.PreferencesUtils;

import org.robolectric.util.ReflectionHelpers;

import stubs.ImiClient;

import static org.robolectric.Shadows.shadowOf;

/** The app started to its tabs, a second phone logged in as the peer, and a chat with it opened. */
public abstract class ChatTestBase extends AppTestBase {
	protected ImiClient peer;
	protected String me, peerName;

	protected ChatWindowsActivity openChat() throws Exception {
		MainActivity main = startToMain("Alice");
		me = PreferencesUtils.getUserName(main);
		peer = new ImiClient("localhost", server.getPort());
		String[] acc = peer.register("46001" + System.nanoTime() % 1000000000L);
		peer.login(acc[0], acc[1]);
		peerName = acc[0];
		main.startActivity(new Intent(main, ChatWindowsActivity.class)
				.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", peerName));
		return host.runUntilTop(ChatWindowsActivity.class, 5000);
	}

	/** Asks the peer for friendship from the chat's menu; the peer accepts. */
	protected ChatWindowsActivity befriend(ChatWindowsActivity chat) throws Exception {
		shadowOf(chat).clickMenuItem(R.id.menuBuddyAdd);
		host.runUntilTop(MemberInviteActivity.class, 5000).findViewById(R.id.shared_btn_ok).performClick();
		host.runUntilTop(ChatWindowsActivity.class, 5000);
		peer.answerFriend(peer.await(31, 5000), true);
		if (!host.runUntil(() -> (Boolean) ReflectionHelpers.getField(chat, "isBuddy"), 5000)) {
			throw new AssertionError("no friend");
		}
		return chat;
	}

	/** Runs the app until the peer gets an event with this code. */
	protected ImiClient.Event peerGets(int code) {
		ImiClient.Event[] got = new ImiClient.Event[1];
		host.runUntil(() -> {
			try {
				got[0] = peer.await(code, 1);
			} catch (AssertionError | InterruptedException e) {
				// not yet
			}
			return got[0] != null;
		}, 20000);
		if (got[0] == null) {
			throw new AssertionError("the peer got no event " + code);
		}
		return got[0];
	}

	/** The list position of the newest message with this content, -1 if none. */
	protected static int row(ChatWindowsActivity chat, String content) {
		for (int i = chat.getListAdapter().getCount() - 1; i >= 0; i--) {
			if (content.equals(((ChatMessage) chat.getListAdapter().getItem(i)).getContent())) {
				return i;
			}
		}
		return -1;
	}
}
