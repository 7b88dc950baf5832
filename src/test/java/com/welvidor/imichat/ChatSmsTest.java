/*
 * Checks that a text to a phone contact who is not a user goes out as an SMS. It also checks that
 * an SMS answer from that number shows on the sessions tab and reopens a chat whose replies also
 * go by SMS. Contacts, SMS capability and the app's SMS setting are set before the main screen
 * starts, and the answer is delivered by broadcast as a raw PDU.
 */
package com.welvidor.imichat;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.telephony.GsmAlphabet;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.util.SystemPreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.AppHost;
import stubs.PhoneStore;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatSmsTest extends AppTestBase {
	@Test
	public void aTextToAContactWhoIsNoUserGoesBySms() throws Exception {
		PhoneStore.register();
		shadowOf((TelephonyManager) host.app().getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
		PhoneStore.addContact(1, "Dave", "13800138000");
		SystemPreferencesUtils.setIntegrateSms(host.app(), 1);
		MainActivity main = startToMain("Alice");
		// Waits until the buddy service knows the contact's number before the chat is opened by
		// phone.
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
		// Only the start of the joined parts is checked, so text after the typed words doesn't
		// fail it.
		assertTrue(String.join("", sms.getParts()).startsWith("see you"));

		// Dave answers by SMS; his chat opened on the sessions tab replies by SMS as well
		chat.finish();
		host.runUntilTop(MainActivity.class, 5000);
		main.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu("13800138000", "when?") }));
		tapTab(main, 1);
		ListView list = (ListView) main.findViewById(R.id.session_list);
		assertTrue(host.runUntil(() -> AppHost.texts(list).toString().contains("when?"), 5000));
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		ChatWindowsActivity again = host.runUntilTop(ChatWindowsActivity.class, 5000);
		// The chat reopened from the session has an empty user name extra, yet its reply below
		// must still go by SMS.
		assertEquals("", again.getIntent().getStringExtra("com.welvidor.imichat.intent.extra.USER_NAME"));
		((EditText) again.findViewById(R.id.message_input)).setText("at six");
		again.findViewById(R.id.chat_send_button).performClick();
		host.step();
		sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("13800138000", sms.getDestinationAddress());
		assertTrue(String.join("", sms.getParts()).startsWith("at six"));
	}

	/** An SMS-DELIVER PDU from the number with the 7-bit text, as the phone's radio hands it on. */
	private static byte[] pdu(String from, String text) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// No service-centre address, so its length octet is 0.
		b.write(0);
		// First octet 0x04 means message type SMS-DELIVER with the bit set that says no more
		// messages are waiting.
		b.write(4);
		// The sender length counts digits, not octets, and 0x81 is the type-of-address octet.
		b.write(from.length());
		b.write(0x81);
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Digits go in swapped pairs, padded with F when their count is odd; 13800138000
			// becomes 31 08 10 83 00 F0.
			b.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
		}
		// Protocol identifier 0, then data coding scheme 0, the GSM 7-bit default alphabet.
		b.write(0);
		b.write(0);
		// The seven-octet service-centre timestamp.
		b.write(new byte[] { 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00 }, 0, 7);
		// The packed result starts with the septet count, which serves as the user-data length
		// octet.
		byte[] ud = GsmAlphabet.stringToGsm7BitPacked(text);
		b.write(ud, 0, ud.length);
		return b.toByteArray();
	}
}
