/*
 * Checks SMS integration from start to finish. A second client binds Carol's number, and the phone
 * gets her contact and three SMS. The test then waits for her buddy row, her two stored messages
 * and their texts in her chat window. Last, it waits for a later SMS to be marked read.
 */
package com.welvidor.imichat;

import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.ChatService;
import com.welvidor.imichat.util.SystemPreferencesUtils;

import org.junit.Test;

import stubs.AppHost;
import stubs.ImiClient;
import stubs.PhoneStore;

import static com.welvidor.imichat.BuddyListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SmsImportTest extends AppTestBase {
	/**
	 * Counts unread inbox rows whose address equals this string exactly, so "+8613700000003" and
	 * "13700000003" are counted apart.
	 */
	private int unread(String address) {
		Cursor c = host.app().getContentResolver().query(Uri.parse("content://sms/inbox"), null,
				"read=0 and address=?", new String[] { address }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void theSmsOfAContactWhoUsesTheAppShowInTheChatAndNewOnesAreMarkedRead() throws Exception {
		ImiClient carol = new ImiClient("p4.chat.example", server.getPort());
		String[] a = carol.register(imsi + "c");
		assertTrue(carol.login(a[0], a[1]));
		carol.send("do_bind_phone_with_username", "13700000003");
		assertEquals(1, carol.await(7, 5000).result);
		PhoneStore.addContact(1, "Carol", "13700000003");
		long now = System.currentTimeMillis();
		// Oldest first. The first carries a country prefix and the third has no sender; the count
		// of 2 below shows that only the first two join Carol's chat.
		PhoneStore.addSms(true, "+8613700000003", "sms from carol", now - 60000);
		PhoneStore.addSms(false, "13700000003", "sms to carol", now - 30000);
		PhoneStore.addSms(true, null, "a message without a sender", now - 20000);
		// Set before the app starts, so the import can run on the way to MainActivity.
		SystemPreferencesUtils.setIntegrateSms(host.app(), 1);

		MainActivity main = startToMain("Alice");
		ListView list = (ListView) main.findViewById(R.id.main_list);
		assertTrue(host.runUntil(() -> rows(list).toString().contains("Carol"), 10000));
		// the import has stored Carol's two SMS
		int carolId = BuddyService.getInstance(main).queryByPhone("13700000003").getId();
		assertTrue(host.runUntil(() -> {
			ChatMessage[] m = ChatService.getInstance(main).queryChatMessageOfBuddy(carolId, 30, null);
			return m != null && m.length == 2;
		}, 10000));

		// Opens Carol's chat through the last row, which this test takes to be hers.
		int pos = rows(list).size() - 1;
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
		ChatWindowsActivity chat = host.runUntilTop(ChatWindowsActivity.class, 5000);
		assertTrue(host.runUntil(() -> {
			String texts = AppHost.texts(chat.getWindow().getDecorView()).toString();
			return texts.contains("sms from carol") && texts.contains("sms to carol");
		}, 5000));

		// a new SMS from Carol shows in the app, so the phone's store marks it read
		PhoneStore.addSms(true, "13700000003", "new sms", System.currentTimeMillis());
		// Polls until the phone holds no unread SMS from the plain number that the new message
		// used.
		assertTrue(host.runUntil(() -> unread("13700000003") == 0, 5000));
	}
}
