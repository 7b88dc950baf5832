/*
 * Checks SessionManager's static chat-session bookkeeping. Stopping an older P2P session leaves
 * the newer one current, and stopping the current one returns -1. Stopping a session that
 * clearChatSession already dropped must not change the count, so a later session still registers.
 */
package com.welvidor.imichat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
	@Test
	public void stoppingAnOlderSessionKeepsTheCurrentOne() {
		int old = SessionManager.startChatSession(SessionManager.SESSION_TYPE_CHATP2P, true);
		int current = SessionManager.startChatSession(SessionManager.SESSION_TYPE_CHATP2P, true);
		SessionManager.stopChatSession(old);
		assertEquals(current, SessionManager.getCurrentP2PSession());
		SessionManager.stopChatSession(current);
		assertEquals(-1, SessionManager.getCurrentP2PSession());
	}

	@Test
	public void stoppingAClearedSessionLeavesTheCountAlone() {
		int cleared = SessionManager.startChatSession(SessionManager.SESSION_TYPE_CHATP2P, true);
		// The clear comes between start and stop, so the stop that follows names a session that is
		// already gone, and no P2P session may be reported after it.
		SessionManager.clearChatSession();
		SessionManager.stopChatSession(cleared);
		assertFalse(SessionManager.hasP2pSession());
		int next = SessionManager.startChatSession(SessionManager.SESSION_TYPE_CHATP2P, true);
		assertTrue(SessionManager.hasP2pSession());
		// Stopped at the end so this test leaves no open session in SessionManager's static state.
		SessionManager.stopChatSession(next);
	}
}
