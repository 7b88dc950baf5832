/*
 * Exercises a one-to-one text chat with a peer who is not a friend. It covers a sent text and its
 * read receipt, the peer's typing flag and reply, and copying and deleting a row from its
 * long-press menu. It then sends an emoticon from the grid and sends two texts quickly, each
 * confirmed on its own row.
 */
package com.welvidor.imichat;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.AdapterView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.ui.ChatEmotion;

import org.junit.Test;

import stubs.AppHost;
import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTextTest extends ChatTestBase {
	@Test
	public void aTextFromAIsShownAtBAndReadBackToAThenBTypesAndAnswersThenAnEmoticon() throws Exception {
		ChatWindowsActivity chat = openChat();
		((EditText) chat.findViewById(R.id.message_input)).setText("hello B");
		chat.findViewById(R.id.chat_send_button).performClick();
		ImiClient.Event e = peer.await(47, 5000);
		assertEquals("hello B", e.data[2]);
		// Field 3 of event 47 identifies the message; echoing it back as a receipt must mark that
		// row Read.
		peer.send("do_send_p2p_msg_read_receipt", me, e.data[3]);
		assertTrue(host.runUntil(() -> AppHost.texts(chat.getListView()).contains("Read"), 5000));

		peer.send("do_send_input_flag", me, 1);
		TextView state = chat.findViewById(R.id.message_inputstate);
		assertTrue(host.runUntil(() -> "Typing...".equals(state.getText().toString()), 5000));
		peer.sendMessage(me, "hello A", 1);
		assertTrue(host.runUntil(() -> row(chat, "hello A") >= 0, 5000));
		peer.await(49, 5000);

		ContextMenuBuilder menu = new ContextMenuBuilder(chat);
		int row = row(chat, "hello A");
		chat.onCreateContextMenu(menu, chat.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
		// Item 1 copies the content to the clipboard; item 2 deletes the row, so row() then
		// returns -1.
		chat.onContextItemSelected(menu.findItem(1));
		assertEquals("hello A", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		chat.onContextItemSelected(menu.findItem(2));
		assertEquals(-1, row(chat, "hello A"));

		GridView emo = chat.findViewById(R.id.emo_window);
		// Position 1 is bound onto the view made for position 0, so the check covers a reused view
		// getting the new image.
		View smile = emo.getAdapter().getView(1, emo.getAdapter().getView(0, null, emo), emo);
		ImageView img = (ImageView) ((ViewGroup) smile).getChildAt(0);
		assertEquals(ChatEmotion.EMO_IMAGES[1], shadowOf(img.getDrawable()).getCreatedFromResId());
		emo.performItemClick(smile, 1, 1);
		chat.findViewById(R.id.chat_send_button).performClick();
		// Picking the emoticon puts its symbol in the input, and the sent text must contain it.
		assertTrue(peerGets(47).data[2].contains(ChatEmotion.EMO_SYMBOLS[1]));

		// two texts sent quickly: each confirmation marks its own row "Sent"
		EditText input = chat.findViewById(R.id.message_input);
		input.setText("one");
		chat.findViewById(R.id.chat_send_button).performClick();
		input.setText("two");
		chat.findViewById(R.id.chat_send_button).performClick();
		// State 2 on both rows means each confirmation reached its own message, not only the
		// latest.
		assertTrue(host.runUntil(() -> state(chat, "one") == 2 && state(chat, "two") == 2, 5000));
	}

	/**
	 * Expects the content to be in the list, and reads the state of its newest row.
	 */
	private static int state(ChatWindowsActivity chat, String content) {
		return ((ChatMessage) chat.getListAdapter().getItem(row(chat, content))).getState();
	}
}
