package com.welvidor.imichat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.welvidor.imichat.util.PreferencesUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.AppHost;
import stubs.AppStart;
import stubs.ImiClient;
import stubs.ImiHttpServer;
import stubs.ImiServer;
import stubs.PhoneStore;

/**
 * The app on a phone with a SIM, against the stand-in server started in-process on a free port
 * (each test class runs in a JVM of its own, as the app runs in a process of its own).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static ImiServer server;
	private static ImiHttpServer http;
	protected AppHost host;
	protected String imsi;

	@Before
	public void setUpPhone() {
		if (server == null) {
			server = ImiServer.start(0);
			System.setProperty("imi.server.port", String.valueOf(server.getPort()));
		}
		host = new AppHost();
		imsi = "46000" + (System.nanoTime() % 10000000000L);
		AppStart.insertSim(host.app(), imsi);
		PhoneStore.register();
	}

	/** The HTTP stand-in on port 80, where the app's URLs point. */
	protected static void startHttp() {
		if (http == null) {
			http = ImiHttpServer.start(80);
		}
	}

	/** Lets the phone's clock run on by the time, then runs the app. */
	protected void later(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		host.step();
	}

	/** The texts of the dialog on the screen (none without one). */
	protected static List<String> dialogTexts() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? AppHost.texts(d.getWindow().getDecorView()) : new ArrayList<String>();
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the alert dialog on the screen. */
	protected void clickDialogButton(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.step();
	}

	/** An account for this phone's IMSI stored as a former start of the app left it; its username. */
	protected String storeAccount() throws Exception {
		ImiClient c = new ImiClient("p4.chat.example", server.getPort());
		String[] account = c.register(imsi);
		c.close();
		PreferencesUtils.setUserName(host.app(), account[0]);
		PreferencesUtils.setToken(host.app(), account[1]);
		return account[0];
	}

	/** Taps the tab at the index, as a finger on the tab bar. */
	protected static void tapTab(MainActivity main, int index) {
		View tabs = main.findViewById(R.id.Tabs);
		long t = SystemClock.uptimeMillis();
		float x = tabs.getWidth() * (index + 0.5f) / 4;
		tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
	}

	/** Starts the app on a first run, pages through the guide with the nickname, and runs it to the tabs. */
	protected MainActivity startToMain(String nickname) {
		AppStart.runGuide(host, startApp(GuideActivity.class), nickname);
		return host.runUntilTop(MainActivity.class, 20000);
	}

	/** Starts the app and runs it until the activity of the class is on top. */
	protected <T extends Activity> T startApp(Class<T> until) {
		host.launch();
		T a = host.runUntilTop(until, 20000);
		if (a == null) {
			throw new AssertionError("app stopped on " + host.top());
		}
		return a;
	}
}
