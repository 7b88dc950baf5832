package com.welvidor.imichat;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.welvidor.imichat.service.BuddyService;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.PhoneStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatSmsTest extends AppTestBase {
	@Test
	public void aTextToAContactWhoIsNoUserGoesBySms() {
		PhoneStore.register();
		shadowOf((TelephonyManager) host.app().getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
		PhoneStore.addContact(1, "Dave", "13800138000");
		MainActivity main = startToMain("Alice");
		assertTrue(host.runUntil(() -> BuddyService.getInstance(main).queryByPhone("13800138000") != null, 10000));
		main.startActivity(new Intent(main, ChatWindowsActivity.class)
				.putExtra("com.welvidor.imichat.intent.extra.BUDDY_PHONE", "13800138000")
				.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", "Dave"));
		ChatWindowsActivity chat = host.runUntilTop(ChatWindowsActivity.class, 5000);
		((EditText) chat.findViewById(R.id.message_input)).setText("see you");
		chat.findViewById(R.id.chat_send_button).performClick();
		host.step();
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("13800138000", sms.getDestinationAddress());
		assertTrue(String.join("", sms.getParts()).startsWith("see you"));
	}
}
