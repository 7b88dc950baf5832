/*
 * Drives MainActivity's options menu through Profile, Settings and About, finishing each screen
 * and waiting for MainActivity to return to the top before the next click. Exit is then clicked
 * while a temporary SecurityManager counts and refuses System.exit. Afterwards the test checks
 * that the exit was attempted once, that the server shows the user offline, that the server's
 * first report starts with "DN " and holds 010003, and that MainActivity is finishing.
 */
package com.welvidor.imichat;

import android.content.DialogInterface;

import org.junit.Test;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main menu; Exit sends the usage records, logs out and ends the process. */
public class MenuExitTest extends AppTestBase {
	@Test
	public void theMenuOpensProfileSettingsAboutAndExitLogsOutAndEndsTheProcess() throws Exception {
		String user = storeAccount();
		MainActivity main = startApp(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.menuProfile);
		assertNotNull(host.runUntilTop(PersonalProfileActivity.class, 5000));
		host.top().finish();
		shadowOf(host.runUntilTop(MainActivity.class, 5000)).clickMenuItem(R.id.menuSystemSet);
		assertNotNull(host.runUntilTop(SystemProfileActivity.class, 5000));
		host.top().finish();
		shadowOf(host.runUntilTop(MainActivity.class, 5000)).clickMenuItem(R.id.menuAbout);
		host.step();
		assertTrue(String.join(" ", dialogTexts()).contains("2.2.0"));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		final int[] exits = { 0 };
		// checkPermission does nothing, so every other check passes while this manager is
		// installed. checkExit counts the call and throws, so System.exit unwinds into the catch
		// below instead of stopping the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exits[0]++;
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
		try {
			shadowOf(main).clickMenuItem(R.id.menuExit);
			later(200);
		} catch (SecurityException e) {
			// the process ends here
		} finally {
			// Removed in finally, so the tests that follow run with no manager whether or not the
			// exit was reached.
			System.setSecurityManager(null);
		}
		assertEquals(1, exits[0]);
		assertTrue(host.runUntil(() -> !server.isOnline(user), 5000));
		assertTrue(server.reports(user).toString(), server.reports(user).get(0).startsWith("DN "));
		assertTrue(server.reports(user).get(0).contains("010003"));
		assertTrue(main.isFinishing());
	}
}
