package com.welvidor.imichat;

import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: the Recommend entry follows Globals.NEED_CHECK_RECOMMEND (off); the page loads the portal. */
public class RecommendTest extends AppTestBase {
	@Test
	public void theRecommendEntryIsOffAsGlobalsSaysAndThePageLoadsThePortal() throws Exception {
		startHttp();
		storeAccount();
		MainActivity main = startApp(MainActivity.class);
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(R.id.menuReco));

		shadowOf(main).clickMenuItem(R.id.menuReco);
		ImiRecommendActivity page = host.runUntilTop(ImiRecommendActivity.class, 5000);
		WebView web = (WebView) page.findViewById(R.id.webview);
		String url = "http://portal.example/recommend.do?imsi=" + imsi;
		assertTrue(host.runUntil(() -> url.equals(shadowOf(web).getLastLoadedUrl()), 10000));
	}
}
