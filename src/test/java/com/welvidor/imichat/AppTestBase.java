package com.welvidor.imichat;

import android.app.Activity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;
import stubs.AppStart;
import stubs.ImiHttpServer;
import stubs.ImiServer;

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
	}

	/** The HTTP stand-in on port 80, where the app's URLs point. */
	protected static void startHttp() {
		if (http == null) {
			http = ImiHttpServer.start(80);
		}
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
