/*
 * Checks that one app session comes back online after three kinds of disconnection. It stores an
 * account, starts MainActivity, waits for the server to see the user and dismisses the first
 * prompt. It then takes the network away through the Robolectric ConnectivityManager shadow,
 * expecting the no-connection prompt and the user offline, and restores it, expecting the user
 * online again. Next it holds the server object's monitor while later runs three one-minute steps,
 * and counts relogin broadcasts. Finally the server ends the session, and after the dialog is
 * confirmed a new MainActivity instance must come up with the user online.
 */
package com.welvidor.imichat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connection lost (1101), keep-alive lost, kicked off (1102): the app logs in again and is back online. */
public class ConnectionTest extends AppTestBase {
	@Test
	public void afterTheNetworkIsLostOrTheAccountIsKickedOffTheAppLogsInAgain() throws Exception {
		String user = storeAccount();
		MainActivity main = startApp(MainActivity.class);
		assertTrue(host.runUntil(() -> server.isOnline(user), 5000));
		// Each pass calls later(500) before it looks, so simulated time moves on until the app has
		// shown a dialog.
		assertTrue(host.runUntil(() -> {
			later(500);
			return !dialogTexts().isEmpty();
		}, 5000));
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // the SP prompt

		ConnectivityManager cm = (ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active NetworkInfo is kept so the same object can be put back once the no-connection
		// case is done.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Changing the shadow sends nothing by itself, so the test sends CONNECTIVITY_ACTION and
		// host.step runs the queued work.
		host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.step();
		later(2000);
		assertTrue(dialogTexts().contains(main.getString(R.string.no_connection_prompt)));
		assertTrue(host.runUntil(() -> !server.isOnline(user), 5000));
		shadowOf(cm).setActiveNetworkInfo(network);
		host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.step();
		later(1000);
		assertTrue(host.runUntil(() -> server.isOnline(user), 5000));
		assertFalse(dialogTexts().contains(main.getString(R.string.no_connection_prompt)));

		// the server hangs: no answer to three heart beats, then the app logs in again
		int[] relogins = { 0 };
		host.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				relogins[0]++;
			}
		}, new IntentFilter("com.welvidor.imichat.intent.action.RELOGIN_SUCCESS"));
		synchronized (server) {
			for (int i = 0; i < 3; i++) {
				later(60 * 1000);
			}
		}
		// Requiring exactly one relogin fails both when the app never logs in again and when it
		// does so twice.
		assertTrue(host.runUntil(() -> relogins[0] == 1 && server.isOnline(user), 5000));

		server.command("exit " + user);
		assertTrue(host.runUntil(() -> dialogTexts().contains(main.getString(R.string.dialog_msg_exit_by_offsite_login)), 5000));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The restarted main screen must be a different instance from main, and 20000 ms leaves
		// room for a full new start.
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && host.top() != main && server.isOnline(user), 20000));
		assertNotSame(main, host.top());
	}
}
