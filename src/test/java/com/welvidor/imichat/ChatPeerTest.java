/*
 * Befriends the peer, opens the profile of the sender of a received text from that row's
 * long-press menu, returns to the chat, then blacklists the peer from the options menu and checks
 * that the chat closes and the buddy service reports the peer as blocked.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.welvidor.imichat.service.BuddyService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatPeerTest extends ChatTestBase {
	@Test
	public void addAsFriendOpenTheProfileThenBlacklistFromTheChat() throws Exception {
		ChatWindowsActivity chat = befriend(openChat());

		peer.sendMessage(me, "hi", 1);
		assertTrue(host.runUntil(() -> row(chat, "hi") >= 0, 5000));
		ContextMenuBuilder menu = new ContextMenuBuilder(chat);
		int row = row(chat, "hi");
		// Builds the long-press menu for the row holding "hi"; item 4 of it is expected to open
		// the peer's profile.
		chat.onCreateContextMenu(menu, chat.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
		chat.onContextItemSelected(menu.findItem(4));
		OtherProfileActivity profile = host.runUntilTop(OtherProfileActivity.class, 5000);
		profile.finish();
		host.runUntilTop(ChatWindowsActivity.class, 5000);

		shadowOf(chat).clickMenuItem(R.id.menuBuddyAddToBlackList);
		// One step lets the confirmation dialog show before it is fetched as the latest dialog.
		host.step();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(chat::isFinishing, 5000));
		assertTrue(BuddyService.getInstance(chat).isBlockBuddy(peerName));
	}
}
