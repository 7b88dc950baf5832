package com.welvidor.imichat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidor.imichat.protocol.FoundMemberInfo;
import com.welvidor.imichat.service.BuddyService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A group call invitation denied, then accepted: messages, member count, members, hang-up. */
public class GroupCallTest extends AppTestBase {

	private AlertDialog invitation() {
		assertNotNull(host.runUntilTop(ChatAVInvitedActivity.class, 5000));
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& host.top() instanceof ChatAVInvitedActivity, 5000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Asks the server for the group's member number until the answer fits (the app's requests may still be on their way). */
	private boolean memberNum(ImiClient c, String group, Predicate<ImiClient.Event> fits) {
		return host.runUntil(() -> {
			c.send("do_get_members_num_of_room", group);
			try {
				return fits.test(c.await(22, 5000));
			} catch (InterruptedException e) {
				return false;
			}
		}, 10000);
	}

	@Test
	public void deniedThenAcceptedGroupCallTalksListsMembersAndHangsUp() throws Exception {
		// Bob, the host, is Alice's friend: the account of this phone accepted him before the app starts
		ImiClient bob = new ImiClient("p4.chat.example", server.getPort());
		String[] b = bob.register(imsi + "1");
		assertTrue(bob.login(b[0], b[1]));
		ImiClient twin = new ImiClient("p4.chat.example", server.getPort());
		String[] a = twin.register(imsi);
		assertTrue(twin.login(a[0], a[1]));
		bob.addFriend(a[0], "hi");
		twin.answerFriend(twin.await(31, 5000), true);
		twin.await(32, 5000);
		twin.close();
		ImiClient carol = new ImiClient("p4.chat.example", server.getPort());
		String[] c = carol.register(imsi + "2");
		assertTrue(carol.login(c[0], c[1]));

		MainActivity main = startToMain("Alice");
		assertTrue(host.runUntil(() -> BuddyService.getInstance(main).queryByUsername(b[0]) != null, 10000));

		// denied: the group is gone on the server and no call session is left
		server.command("group " + b[0] + " " + a[0]);
		invitation().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNotNull(host.runUntilTop(MainActivity.class, 5000));
		assertFalse(SessionManager.hasP2pSession());
		assertTrue(memberNum(carol, b[0], e -> e.result == 0));

		// accepted: the group window connects; Carol joins too
		server.command("group " + b[0] + " " + a[0] + " " + c[0]);
		ImiClient.Event inv = carol.await(69, 5000);
		invitation().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GroupChatWindowsActivity group = host.runUntilTop(GroupChatWindowsActivity.class, 5000);
		assertNotNull(group);
		assertTrue(host.runUntil(() -> SessionManager.isConnected(SessionManager.getCurrentP2PSession()), 5000));
		assertTrue(((TextView) group.findViewById(R.id.chat_header_timer)).getText().toString().matches("\\d\\d:\\d\\d"));
		carol.send("do_accept_groupchat_session", inv.data[0], inv.data[1]);
		carol.await(70, 5000);

		// messages both ways
		((EditText) group.findViewById(R.id.message_input)).setText("hello group");
		group.findViewById(R.id.chat_send_button).performClick();
		assertEquals("hello group", carol.await(43, 5000).data[3]);
		carol.send("do_send_groupchat_msg", b[0], "hi alice", 2, "");
		ListView list = group.getListView();
		assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 3, 5000));
		assertEquals("hi alice", ((com.welvidor.imichat.entity.ChatroomMessage) list.getAdapter().getItem(2)).getContent());

		// the member count (polled every 20 s) shows both members
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertTrue(host.runUntil(() -> "2".equals(((TextView) group.findViewById(R.id.chat_header_member_num)).getText().toString()), 5000));

		// the members list: the host, oneself, Carol
		shadowOf(group).clickMenuItem(R.id.menuMemberList);
		GroupChatroomMemberActivity members = host.runUntilTop(GroupChatroomMemberActivity.class, 5000);
		assertNotNull(members);
		assertTrue(host.runUntil(() -> members.getListAdapter().getCount() == 3, 5000));
		members.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(group, host.runUntilTop(GroupChatWindowsActivity.class, 5000));

		// another user's call control is not about this call
		host.app().sendBroadcast(new Intent("com.welvidor.imichat.intent.action.BUDDY_CALL_CONTROL")
				.putExtra("com.welvidor.imichat.intent.extra.RCL_USERNAME", c[0]));
		host.step();
		assertEquals(group, host.top());
		assertFalse(group.isFinishing());

		// hang up: 1043, OK; the server has only Carol left and the call session is over
		group.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.step();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(host.runUntilTop(MainActivity.class, 5000));
		assertFalse(SessionManager.hasP2pSession());
		assertTrue(memberNum(carol, b[0], e -> e.result == 1 && e.data[0].equals("1")));

		// a group whose host (Carol) is no friend: the members list still shows the host
		server.command("group " + c[0] + " " + a[0]);
		invitation().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GroupChatWindowsActivity other = host.runUntilTop(GroupChatWindowsActivity.class, 5000);
		shadowOf(other).clickMenuItem(R.id.menuMemberList);
		GroupChatroomMemberActivity otherMembers = host.runUntilTop(GroupChatroomMemberActivity.class, 5000);
		assertTrue(host.runUntil(() -> otherMembers.getListAdapter().getCount() == 2, 5000));
		assertEquals(c[0], ((FoundMemberInfo) otherMembers.getListAdapter().getItem(0)).getUsername());
		otherMembers.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.runUntilTop(GroupChatWindowsActivity.class, 5000).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.step();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(host.runUntilTop(MainActivity.class, 5000));

		// in a video room, accepting waits (1049) for the room's relay to close; cancelling it
		// before that declines the group call and closes the invitation
		ChatroomWindowsActivity room = ChatroomTest.enterRoom(this, main, 2, 0);
		server.command("group " + b[0] + " " + a[0]);
		invitation().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting instanceof android.app.ProgressDialog);
		shadowOf(waiting).getOnCancelListener().onCancel(waiting);
		assertTrue(host.runUntil(() -> room.isDestroyed(), 5000));
		assertFalse(SessionManager.hasP2pSession());
		assertNotNull(host.runUntilTop(MainActivity.class, 5000));

		// opened without a group, the window asks for a random room and joins the one it gets
		main.startActivity(new Intent(main, GroupChatWindowsActivity.class));
		GroupChatWindowsActivity random = host.runUntilTop(GroupChatWindowsActivity.class, 5000);
		assertNotNull(random);
		assertTrue(host.runUntil(() -> SessionManager.isConnected(SessionManager.getCurrentP2PSession()), 5000));
		assertFalse(((TextView) random.findViewById(R.id.option_title)).getText().toString().isEmpty());
	}
}
