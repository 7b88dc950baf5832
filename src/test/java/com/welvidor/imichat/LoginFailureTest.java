/*
 * Walks a first start through three login failures and then a success. With no active network,
 * launch shows the no-connection prompt. A listening socket that never reads makes the attempt
 * time out after 30 simulated seconds. Once that socket is closed the connection is refused. Each
 * retry is the dialog's positive button, and with the real port set again the start reaches
 * GuideActivity.
 */
package com.welvidor.imichat;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login's failures: no network (1060), no answer (1067), refused (1068); each offers a retry. */
public class LoginFailureTest extends AppTestBase {
	@Test
	public void withoutNetworkOrAnsweringServerTheStartOffersRetryUntilItGetsIn() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		host.launch();
		assertTrue(dialogTexts().contains(host.app().getString(R.string.no_connection_prompt)));

		shadowOf(cm).setActiveNetworkInfo(network);
		// Port 0 lets the system pick a free port, and nothing accepts or answers on this socket.
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("p4.chat.example"));
		// The port property is set before the retry click, so the next attempt connects to the
		// silent socket.
		System.setProperty("imi.server.port", String.valueOf(silent.getLocalPort()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		later(30 * 1000);
		assertTrue(dialogTexts().contains(host.app().getString(R.string.message_prompt_connection_timeout)));

		silent.close();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.runUntil(() -> dialogTexts().contains(host.app().getString(R.string.message_prompt_connecting_failure)), 5000));

		// The real server's port is restored, so this retry can log in.
		System.setProperty("imi.server.port", String.valueOf(server.getPort()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// With no stored account the successful start leads to GuideActivity, with 20000 ms
		// allowed for it.
		assertNotNull(host.runUntilTop(GuideActivity.class, 20000));
	}
}
