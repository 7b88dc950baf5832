/*
 * Starts the app with an account already stored and checks that it logs in as that user without
 * registering: isRegister reads 0, the stored name matches, and the server reports the user
 * online.
 */
package com.welvidor.imichat;

import com.welvidor.imichat.util.PreferencesUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LaterStartTest extends AppTestBase {
	@Test
	public void aStoredAccountLogsInWithoutRegisteringOrTheGuide() throws Exception {
		String user = storeAccount();
		startApp(MainActivity.class);
		assertEquals(0, PreferencesUtils.getIntValue(host.app(), "isRegister", 0));
		assertEquals(user, PreferencesUtils.getUserName(host.app()));
		host.runUntil(() -> server.isOnline(user), 5000);
		assertEquals(true, server.isOnline(user));
	}
}
