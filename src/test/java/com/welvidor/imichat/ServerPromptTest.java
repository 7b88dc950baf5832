/*
 * Starts MainActivity with a stored account and a SIM line number set, then waits for a dialog
 * that offers to bind the number by SMS. Accepting sends "BIND " plus the username. The test
 * passes that SMS to the server as if it came from the number, then expects the number kept in
 * preferences.
 */
package com.welvidor.imichat;

import android.content.Context;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.welvidor.imichat.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SP message prompt sends the SMS it names; the bound phone is then asked for and kept. */
public class ServerPromptTest extends AppTestBase {
	@Test
	public void theSpPromptSendsItsSmsAndTheBoundPhoneIsStored() throws Exception {
		String user = storeAccount();
		shadowOf((TelephonyManager) host.app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13912345678");
		startApp(MainActivity.class);
		assertTrue(host.runUntil(() -> {
			// Each poll advances time by 500 ms, so prompt logic that runs after a delay gets to
			// run before the dialog texts are checked.
			later(500);
			return dialogTexts().contains("Send an SMS to bind this phone number to your account?");
		}, 5000));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("BIND " + user, sms.getText());
		server.sms("13912345678", sms.getDestinationAddress(), sms.getText());
		// Time advances by 10 s so the app can ask the server for the bound phone and store it.
		later(10000);
		host.runUntil(() -> PreferencesUtils.getPhone(host.app()) != null, 5000);
		assertEquals("13912345678", PreferencesUtils.getPhone(host.app()));
	}
}
