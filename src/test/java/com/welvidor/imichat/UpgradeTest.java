/*
 * Clicks the upgrade menu three times, changing only the HTTP server and one system property
 * between clicks, and ends by checking the intent handed to another app.
 */
package com.welvidor.imichat;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upgrade without a connection closes its waiting dialog and says so; it finds no update (1303), then a newer version (1302): downloads its APK whole and asks to install it. */
public class UpgradeTest extends AppTestBase {
	@Test
	public void upgradeToANewerVersionDownloadsTheApkWholeAndAsksToInstallIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted external storage with 100000 free blocks gives the download somewhere to be
		// written.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		storeAccount();
		MainActivity main = startApp(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.menuUpgrade);
		// No HTTP server runs yet, so the check fails and the waiting dialog must leave no visible
		// dialog text.
		assertTrue(host.runUntil(() -> dialogTexts().isEmpty(), 15000));
		assertEquals(main.getString(R.string.no_connection_prompt), ShadowToast.getTextOfLatestToast());
		startHttp();
		// The server takes this property over upgrade.properties and answers false when it is not
		// newer than the version the app sends.
		System.setProperty("imi.upgrade.version", "2.2.0");
		shadowOf(main).clickMenuItem(R.id.menuUpgrade);
		assertTrue(host.runUntil(() -> dialogTexts().contains(main.getString(R.string.upgrad_no)), 10000));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		System.clearProperty("imi.upgrade.version");
		shadowOf(main).clickMenuItem(R.id.menuUpgrade);
		assertTrue(host.runUntil(() -> dialogTexts().contains("2.3.0: faster login, clearer chat bubbles."), 10000));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The host records in outside each intent whose component is missing or outside the app's
		// package, instead of starting it.
		assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 20000));
		Intent install = host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Uri.parse(install.getDataString()).getPath());
		// Byte-for-byte equal to the served APK, so the whole file was downloaded.
		assertArrayEquals(Files.readAllBytes(new File("stubs/imichat-upgrade.apk").toPath()), Files.readAllBytes(apk.toPath()));
	}
}
