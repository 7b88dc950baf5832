/*
 * Runs the app with a stored account, sends it to the background, and has a second registered user
 * message it twice. The first message must ring once. The second, sent after the prompt tone is
 * turned off, must leave the tone count at one. Firing the notification's intent must bring back
 * the same MainActivity and clear the notification.
 */
package com.welvidor.imichat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.welvidor.imichat.util.SystemPreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In the background the app shows its notification, a message updates it and rings as the
 * prompt-tone setting says; the notification leads back to the running MainActivity at once.
 */
public class BackgroundTest extends AppTestBase {
	@Test
	public void inTheBackgroundTheNotificationShowsMessagesRingsByTheSettingAndLeadsBack() throws Exception {
		String me = storeAccount();
		ImiClient bob = new ImiClient("p4.chat.example", server.getPort());
		String[] b = bob.register(imsi + "1");
		assertTrue(bob.login(b[0], b[1]));
		MainActivity main = startApp(MainActivity.class);
		NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);

		// The notification under the app_name id must exist as soon as the app leaves the screen,
		// before any message arrives.
		host.home();
		assertNotNull(shadowOf(nm).getNotification(R.string.app_name));
		bob.sendMessage(me, "hello", 1);
		assertTrue(host.runUntil(() -> String.valueOf(shadowOf(nm).getNotification(R.string.app_name).tickerText).contains("hello"), 5000));
		// Robolectric records each played tone, so a count of one shows exactly one ring for the
		// first message.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		SystemPreferencesUtils.setPromptTone(host.app(), SystemPreferencesUtils.DISABLE);
		bob.sendMessage(me, "quiet", 2);
		assertTrue(host.runUntil(() -> String.valueOf(shadowOf(nm).getNotification(R.string.app_name).tickerText).contains("quiet"), 5000));
		// The count stays at one: the quiet message updated the ticker but rang nothing, because
		// the setting was read on arrival.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

		Notification n = shadowOf(nm).getNotification(R.string.app_name);
		n.contentIntent.send();
		// Two steps let the intent's activity start and the app run to its resumed state before
		// the top activity is checked.
		host.step();
		host.step();
		// assertSame, not an instance check, so a freshly created MainActivity would fail here.
		assertSame(main, host.top());
		assertNull(shadowOf(nm).getNotification(R.string.app_name));
	}
}
