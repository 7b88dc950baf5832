/*
 * Runs the guide as Alice, opens her own profile and edits the nickname, birthday, head portrait
 * and email through InputActivity, a DatePickerDialog and the portrait grid. After each edit it
 * waits for the profile screen to show the new value. A second ImiClient then logs in as another
 * user and reads Alice's info from the server. A fresh AppHost relaunches MainActivity, and the
 * stored nickname and birthday must show again.
 */
package com.welvidor.imichat;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppHost;
import stubs.AppStart;
import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's own profile, from the main screen's menu. */
public class ProfileTest extends AppTestBase {
	@Test
	public void nicknameAndBirthdaySavedReachTheServerAndShowAgainAfterARestart() throws Exception {
		AppStart.runGuide(host, startApp(GuideActivity.class), "Alice");
		PersonalProfileActivity profile = openProfile(host.runUntilTop(MainActivity.class, 20000));

		profile.findViewById(R.id.myprofile_nickname_value).performClick();
		InputActivity input = host.runUntilTop(InputActivity.class, 5000);
		((EditText) input.findViewById(R.id.shared_edit)).setText("Bob");
		input.findViewById(R.id.shared_btn_ok).performClick();
		assertTrue(host.runUntil(() -> "Bob".equals(text(profile, R.id.myprofile_nickname_value)), 5000));

		profile.findViewById(R.id.myprofile_birth_value).performClick();
		host.step();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 1 is February, and the screen is expected to
		// show 2001-2-3 without zero padding.
		picker.updateDate(2001, 1, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> "2001-2-3".equals(text(profile, R.id.myprofile_birth_value)), 5000));

		profile.findViewById(R.id.myprofile_head_portrait).performClick();
		HeadProtraitActivity heads = host.runUntilTop(HeadProtraitActivity.class, 5000);
		GridView grid = (GridView) heads.findViewById(R.id.head_protrait);
		// Grid position 4 is picked, and the server later reports "5" in data[4], so the test
		// expects the stored portrait number to be one above the grid position.
		grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
		host.runUntilTop(PersonalProfileActivity.class, 5000);

		profile.findViewById(R.id.myprofile_email_value).performClick();
		input = host.runUntilTop(InputActivity.class, 5000);
		EditText email = (EditText) input.findViewById(R.id.bind_email_edit);
		email.setText("alice@");
		// An address with nothing after the @ keeps the check button disabled; only the full
		// address enables it.
		assertFalse(input.findViewById(R.id.btn_email_check).isEnabled());
		email.setText("alice@mail.example");
		input.findViewById(R.id.btn_email_check).performClick();
		// The wait needs both the screen text and BuddyService's stored person info to match, so
		// it covers the local save as well as the display.
		assertTrue(host.runUntil(() -> "alice@mail.example".equals(text(profile, R.id.myprofile_email_value))
				&& BuddyService.getInstance(profile).queryPersonInfo().getEmail().equals("alice@mail.example"), 5000));

		// the server keeps them: another phone reads the profile
		String user = PreferencesUtils.getUserName(profile);
		ImiClient other = new ImiClient("p4.chat.example", server.getPort());
		// The nanoTime suffix, capped at nine digits by the modulo, gives this client a
		// registration id that differs between runs against the same server.
		String[] account = other.register("46099" + (System.nanoTime() % 1000000000L));
		other.login(account[0], account[1]);
		other.send("do_get_user_info", user);
		ImiClient.Event info = other.await(27, 5000);
		assertEquals("Bob", info.data[1]);
		// The birthday arrives as three fields, data[5] to data[7], which are joined here to
		// compare against the screen's format.
		assertEquals("2001-2-3", info.data[5] + "-" + info.data[6] + "-" + info.data[7]);
		assertEquals("5", info.data[4]);
		assertEquals("alice@mail.example", info.data[8]);

		// a new launch shows them again
		host = new AppHost();
		PersonalProfileActivity again = openProfile(startApp(MainActivity.class));
		assertTrue(host.runUntil(() -> "Bob".equals(text(again, R.id.myprofile_nickname_value)), 5000));
		assertEquals("2001-2-3", text(again, R.id.myprofile_birth_value));
	}

	/**
	 * Clicks the Profile menu item and returns the profile activity once it is on top, waiting up
	 * to 5 seconds.
	 */
	private PersonalProfileActivity openProfile(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.menuProfile);
		return host.runUntilTop(PersonalProfileActivity.class, 5000);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
