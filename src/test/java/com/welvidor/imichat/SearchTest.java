/*
 * Searches from the search tab in four ways. The first type lists users, including the peer
 * "Bobby". A nickname nobody has gives the not-found toast. A search made while the test holds the
 * server's lock times out after 30 s. Once the lock is released, a repeat search lists only Bobby,
 * and tapping him opens a chat keyed by his username.
 */
package com.welvidor.imichat;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.AppHost;
import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppTestBase {

	@Test
	public void aNicknameSearchListsTheServersMatchAndAnEmptyOneSaysSo() throws Exception {
		String[] names = new String[2];
		ImiClient bob = SessionTabTest.peer(imsi, "Bobby", names);
		MainActivity main = startToMain("Alice");
		tapTab(main, 2);
		host.step();
		// "meet someone" lists users at random
		ListView types = (ListView) main.findViewById(R.id.search_type_list);
		types.performItemClick(types.getChildAt(0), 0, 0);
		SearchResultListActivity random = host.runUntilTop(SearchResultListActivity.class, 5000);
		host.step();
		assertTrue(AppHost.texts(random.getListView()).contains("Bobby"));
		random.finish();
		host.step();
		SearchDialTest.search(host, main, 2, "nobody-has-this");
		assertTrue(host.runUntil(() -> "No user has this nickname.".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// with no answer in 30 s the search gives up (1050), and the late answer opens nothing
		synchronized (server) {
			SearchDialTest.search(host, main, 2, "bob");
			assertEquals(Arrays.asList("Searching..."), dialogTexts());
			later(30000);
			assertEquals("The connection timed out.", ShadowToast.getTextOfLatestToast());
			assertTrue(dialogTexts().isEmpty());
		}
		// The condition is never true, so this just steps the app for a full second, giving the
		// late answer time to arrive before the check that nothing opened.
		host.runUntil(() -> false, 1000);
		assertTrue(host.top() instanceof MainActivity);
		SearchDialTest.search(host, main, 2, "bob");
		SearchResultListActivity result = host.runUntilTop(SearchResultListActivity.class, 5000);
		assertNotNull(result);
		ListView list = result.getListView();
		host.step();
		assertEquals(Arrays.asList("Bobby"), AppHost.texts(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		ChatWindowsActivity chat = host.runUntilTop(ChatWindowsActivity.class, 5000);
		assertEquals(names[1], chat.getIntent().getStringExtra("com.welvidor.imichat.intent.extra.USER_NAME"));
	}
}
