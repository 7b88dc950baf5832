package com.welvidor.imichat;

import android.view.Menu;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertNull;

/** The Recommend entry follows Globals.NEED_CHECK_RECOMMEND (off), so no user reaches the page. */
public class RecommendTest extends AppTestBase {
	@Test
	public void theRecommendEntryIsOffAsGlobalsSays() throws Exception {
		storeAccount();
		MainActivity main = startApp(MainActivity.class);
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(R.id.menuReco));
	}
}
