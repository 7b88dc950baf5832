/*
 * Runs the guide as Carol, opens the six-row settings list and checks the starting states. It
 * toggles rows 1 to 4, confirming row 4 through its dialog, and picks the first video mode from
 * row 0's dialog. Another client then finds no user by Carol's nickname. Reopening settings must
 * show "Clear" and only rows 3 and 4 checked. The helpers build rows from the adapter and tap them
 * with a step.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidor.imichat.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppStart;
import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings, from the main screen's menu; each choice is kept and read back. */
public class SettingsTest extends AppTestBase {
	@Test
	public void eachSettingChangedIsKeptAndReadBack() throws Exception {
		AppStart.runGuide(host, startApp(GuideActivity.class), "Carol");
		MainActivity main = host.runUntilTop(MainActivity.class, 20000);
		SystemProfileActivity settings = openSettings(main);
		ListView list = (ListView) settings.findViewById(R.id.system_profile_list);
		assertEquals(6, list.getCount());
		assertTrue(check(list, 1).isChecked()); // others can find me at first
		assertTrue(check(list, 2).isChecked()); // the prompt tone is on
		assertFalse(check(list, 3).isChecked());
		assertFalse(check(list, 4).isChecked());

		tap(list, 1);
		tap(list, 2);
		tap(list, 3);
		tap(list, 4); // offline SMS asks first (1071)
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tap(list, 0); // video mode (1070): clear (high definition at first)
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		host.step();

		// the server no longer finds the user by nickname
		ImiClient other = new ImiClient("p4.chat.example", server.getPort());
		String[] account = other.register("46098" + (System.nanoTime() % 1000000000L));
		other.login(account[0], account[1]);
		other.send("do_search_with_nickname", "Carol");
		// A result of 0 for the nickname search means the server no longer finds Carol once row 1
		// is off.
		assertEquals(0, other.await(34, 5000).result);

		settings.finish();
		host.step();
		list = (ListView) openSettings(host.runUntilTop(MainActivity.class, 5000)).findViewById(R.id.system_profile_list);
		assertEquals("Clear", ((TextView) row(list, 0).findViewById(R.id.sysprofile_item_content)).getText().toString());
		for (int i = 1; i <= 4; i++) {
			// After the toggles, rows 1 and 2 are off and rows 3 and 4 are on, which i >= 3
			// expresses.
			assertEquals("row " + i, i >= 3, check(list, i).isChecked());
		}
	}

	private SystemProfileActivity openSettings(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.menuSystemSet);
		return host.runUntilTop(SystemProfileActivity.class, 5000);
	}

	/**
	 * Builds a fresh row view from the adapter rather than reading the list's children, so any
	 * position works whether or not it is laid out. Each call makes a new view, so state is read
	 * from it, not kept in it.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static CheckBox check(ListView list, int position) {
		return (CheckBox) row(list, position).findViewById(R.id.sysprofile_item_check);
	}

	private void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
		host.step();
	}
}
