/*
 * Runs a first start from GuideActivity and checks the stored account and the four tab pages. It
 * also checks that the registration time uses the phone's local 24-hour clock.
 */
package com.welvidor.imichat;

import android.widget.ViewFlipper;

import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.util.PreferencesUtils;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import stubs.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {
	@Test
	public void firstStartRegistersLogsInRunsTheGuideAndShowsTheTabs() {
		// an afternoon on the phone's clock, where 12- and 24-hour times differ
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (53 - new Date().getTime() / 3600000 % 24) % 24 - 12)));
		GuideActivity guide = startApp(GuideActivity.class);
		assertNotNull(PreferencesUtils.getUserName(guide));
		assertNotNull(PreferencesUtils.getToken(guide));
		AppStart.runGuide(host, guide, "Alice");
		MainActivity main = host.runUntilTop(MainActivity.class, 20000);
		assertEquals(4, ((ViewFlipper) main.findViewById(R.id.tabFlipper)).getChildCount());
		// HH, so a 12-hour stamp such as 05 would not match.
		String hour = new SimpleDateFormat("yyyy-MM-dd HH").format(new Date());
		assertTrue(BuddyService.getInstance(main).queryPersonInfo().getRegisterTime().startsWith(hour));
	}
}
