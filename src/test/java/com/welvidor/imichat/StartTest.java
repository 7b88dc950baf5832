package com.welvidor.imichat;

import android.widget.ViewFlipper;

import com.welvidor.imichat.util.PreferencesUtils;

import org.junit.Test;

import stubs.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTestBase {
	@Test
	public void firstStartRegistersLogsInRunsTheGuideAndShowsTheTabs() {
		GuideActivity guide = startApp(GuideActivity.class);
		assertNotNull(PreferencesUtils.getUserName(guide));
		AppStart.runGuide(host, guide, "Alice");
		MainActivity main = host.runUntilTop(MainActivity.class, 20000);
		assertEquals(4, ((ViewFlipper) main.findViewById(R.id.tabFlipper)).getChildCount());
	}
}
