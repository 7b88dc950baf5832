/*
 * Exercises BuddyService and ChatService on Robolectric's database, with no server. Buddies are
 * added and looked up by username, and messages are received and read back newest first. The
 * session list is ordered by latest activity, and a re-added buddy keeps its id. The test also
 * covers blocking, unblocking and deletion, and a stored contact matched by phone against a newly
 * registered member.
 */
package com.welvidor.imichat;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;

import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.protocol.FoundMemberInfo;
import com.welvidor.imichat.protocol.P2pMessageInfo;
import com.welvidor.imichat.service.BuddyConstants;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.ChatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's database through db/ and service/, without a server. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	@Test
	public void buddiesMessagesSessionsAndContactsAreKept() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SessionManager.init(); // as the start does
		BuddyService buddies = BuddyService.getInstance(ctx);
		ChatService chats = ChatService.getInstance(ctx);

		// a buddy stored and found; the chat keyed by its _id
		buddies.addBuddyInfo(friend("20000001", "Dave"));
		buddies.addBuddyInfo(friend("20000002", "Eve"));
		// dave holds the buddy's _id, the key that the chat messages and sessions below are stored
		// under.
		int dave = buddies.getBuddyIdByUsername("20000001");
		assertEquals("Dave", buddies.queryByUsername("20000001").getBuddy_nickname());
		chats.receiveMsg(message("20000001", "Dave", "one", 1));
		chats.receiveMsg(message("20000002", "Eve", "hello", 1));
		// Without the pause, Dave's second message could carry the same second as Eve's, and the
		// session order checked below would not be decided.
		Thread.sleep(1100); // sessions are stamped with the wall clock's second
		chats.receiveMsg(message("20000001", "Dave", "two", 2));
		// Messages come back newest first, "two" then "one"; the limit of 10 covers both.
		ChatMessage[] daves = chats.queryChatMessageOfBuddy(dave, 10, null);
		assertEquals("two", daves[0].getContent());
		assertEquals("one", daves[1].getContent());
		Cursor sessions = chats.getChatsessionList();
		assertEquals(2, sessions.getCount());
		sessions.moveToFirst();
		// Column 1 of the session cursor holds the buddy id. Dave's second message is newer than
		// Eve's, so his session comes first.
		assertEquals(dave, sessions.getInt(1)); // the latest session first
		sessions.close();

		// a re-insert keeps the _id, so the chat stays the buddy's
		BuddyInfo again = buddies.getBuddyInfo(dave);
		again.setBuddy_nickname("Davey");
		// The buddy read back still carries its _id, so adding it again keeps dave as its id and
		// both messages stay attached to it.
		buddies.addBuddyInfo(again);
		assertEquals(dave, buddies.getBuddyIdByUsername("20000001"));
		assertEquals(2, chats.queryChatMessageOfBuddy(dave, 10, null).length);

		// blocked, unblocked, deleted
		buddies.setBlockBuddy(dave, BuddyConstants.TYPE_SETBLOCK);
		assertTrue(buddies.isBlockBuddy("20000001"));
		// Only Dave is blocked, so the block list has exactly one row.
		assertEquals(1, buddies.queryBlockList(new String[] { "_id" }).getCount());
		buddies.setBlockBuddy(dave, BuddyConstants.TYPE_CANCLEBLOCK);
		assertFalse(buddies.isBlockBuddy("20000001"));
		buddies.deleteBuddy(dave, BuddyConstants.DELETEMARK_DELETE);
		assertNull(buddies.queryByUsername("20000001"));

		// a contact registers: found by phone as a new registered friend
		BuddyInfo contact = new BuddyInfo();
		contact.setBuddy_phone("13800138000");
		contact.setBuddy_note("Fay");
		// The contact has a phone number and a note but no username. getNewRegisterFriend matches
		// the found member to it by phone and returns that member as the one new registered
		// friend.
		buddies.insertBuddyInfos(new BuddyInfo[] { contact });
		FoundMemberInfo found = new FoundMemberInfo();
		found.username = "20000003";
		found.phone = "13800138000";
		Parcelable[] registered = buddies.getNewRegisterFriend(new Parcelable[] { found });
		assertEquals(1, registered.length);
	}

	/**
	 * Builds a buddy with only a username and nickname, in the IMI state and prestate.
	 */
	private static BuddyInfo friend(String username, String nickname) {
		BuddyInfo b = new BuddyInfo();
		b.setBuddy_username(username);
		b.setBuddy_nickname(nickname);
		b.setState(BuddyConstants.BUDDY_STATE_IMI);
		b.setPrestate(BuddyConstants.BUDDY_PRESTATE_IMI);
		return b;
	}

	/**
	 * Builds an incoming peer-to-peer text message; each message in the test gets its own
	 * messageId.
	 */
	private static P2pMessageInfo message(String peer, String nick, String text, int id) {
		P2pMessageInfo m = new P2pMessageInfo();
		m.peerUsername = peer;
		m.peerNickname = nick;
		m.message = text;
		m.messageId = id;
		return m;
	}
}
