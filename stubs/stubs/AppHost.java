/*
 * Stand-in for the phone's launcher and activity manager under Robolectric: it launches the
 * manifest's launcher activity, runs the main looper, starts each activity and service that the
 * app asks for (as Android would), hands results back, and prints each screen it shows (class,
 * title, visible texts). The start (AppStart) and the tests drive the app through it.
 */
package stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	private final List<Service> services = new ArrayList<Service>();
	private Dialog lastDialog;
	/** The activity that finished last: what it starts while finishing is started when no other runs. */
	private Activity lastFinished;
	private boolean home;
	/** The activity whose window has the focus: the shown top one, none in the background. */
	private ActivityController<? extends Activity> focused;
	/** What the app asked other apps to do (install, network settings, a web page). */
	public final List<Intent> outside = new ArrayList<Intent>();
	public boolean print = true;

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Starts the launcher activity, as the phone's home screen does. */
	public Activity launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		start(intent, -1);
		step();
		return top();
	}

	private void start(Intent intent, int requestCode) {
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
			outside.add(intent);
			if (print) {
				System.out.println("[host] to another app: " + intent);
			}
			return;
		}
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && reorderToFront(c)
					|| newIntent(c, intent)) {
				return;
			}
			if (!stack.isEmpty() && !home) {
				focus(null);
				stack.get(stack.size() - 1).pause().stop();
			}
			home = false;
			ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c, intent);
			stack.add(ctl);
			requestCodes.add(requestCode);
			ctl.setup();
			if (!ctl.get().isFinishing()) {
				focus(ctl);
			}
			show(ctl.get());
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A singleTop activity (by its launch mode or FLAG_ACTIVITY_SINGLE_TOP) gets the intent in
	 * onNewIntent, as on Android, when it runs on top or, with FLAG_ACTIVITY_CLEAR_TOP, lower in the
	 * stack: the activities above it finish, and it is paused (or restarted) around onNewIntent.
	 */
	private boolean newIntent(Class<? extends Activity> c, Intent intent) throws PackageManager.NameNotFoundException {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0 && app().getPackageManager()
				.getActivityInfo(intent.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TOP) {
			return false;
		}
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		int i = stack.size() - 1;
		while (i >= 0 && (stack.get(i).get().isFinishing() || clearTop && !c.isInstance(stack.get(i).get()))) {
			i--;
		}
		if (i < 0 || !c.isInstance(stack.get(i).get())) {
			return false;
		}
		boolean stopped = home || i < stack.size() - 1;
		while (stack.size() - 1 > i) {
			finish(stack.size() - 1, false);
		}
		ActivityController<? extends Activity> ctl = stack.get(i);
		(stopped ? ctl.restart() : ctl.pause()).newIntent(intent).resume();
		home = false;
		focus(ctl);
		show(ctl.get());
		return true;
	}

	/** Gives the window focus to the shown activity (null: to none), taking it from the one that had it. */
	private void focus(ActivityController<? extends Activity> ctl) {
		if (focused != null && focused != ctl) {
			focused.windowFocusChanged(false);
		}
		if (ctl != null && ctl != focused) {
			ctl.windowFocusChanged(true);
		}
		focused = ctl;
	}

	/** Brings the running activity of the class to the top, as FLAG_ACTIVITY_REORDER_TO_FRONT does. */
	private boolean reorderToFront(Class<? extends Activity> c) {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (c.isInstance(stack.get(i).get()) && !stack.get(i).get().isFinishing()) {
				if (i < stack.size() - 1 || home) {
					if (!home) {
						focus(null);
						stack.get(stack.size() - 1).pause().stop();
					}
					stack.add(stack.remove(i));
					requestCodes.add(requestCodes.remove(i));
					stack.get(stack.size() - 1).restart().resume();
					focus(stack.get(stack.size() - 1));
				}
				home = false;
				show(top());
				return true;
			}
		}
		return false;
	}

	/** The Home key: the top activity stops and the app runs in the background. */
	public void home() {
		if (!stack.isEmpty() && !home) {
			focus(null);
			stack.get(stack.size() - 1).pause().stop();
			home = true;
		}
		step();
	}

	/** Runs the main looper once and carries out what the app asked for; true if anything happened. */
	public boolean step() {
		idle();
		boolean acted = false;
		ShadowApplication sa = shadowOf(app());
		Intent service;
		while ((service = sa.getNextStartedService()) != null) {
			acted = true;
			startService(service);
		}
		while ((service = sa.getNextStoppedService()) != null) {
			acted = true;
			stopService(service);
		}
		// every start is logged twice: once with its request code (-1 for none) and once plain
		ShadowActivity.IntentForResult next;
		Activity from;
		while ((from = stack.isEmpty() ? lastFinished : top()) != null
				&& (next = shadowOf(from).getNextStartedActivityForResult()) != null) {
			acted = true;
			start(next.intent, next.requestCode);
		}
		sa.clearNextStartedActivities();
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).get();
			if (a.isFinishing()) {
				acted = true;
				finish(i, true);
			}
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d != lastDialog && d.isShowing()) {
			lastDialog = d;
			if (print) {
				System.out.println("[host] dialog: " + texts(d.getWindow().getDecorView()));
			}
		}
		idle();
		return acted;
	}

	/**
	 * Runs the main looper. Robolectric finishes a receiver's current result after its ordered
	 * delivery; when a plain broadcast to the same receiver ran in between, that result is already
	 * finished (Android keeps one per delivery), so that second finish is skipped.
	 */
	private static void idle() {
		while (true) {
			try {
				ShadowLooper.idleMainLooper();
				return;
			} catch (IllegalStateException e) {
				if (!"Broadcast already finished".equals(e.getMessage())) {
					throw e;
				}
			}
		}
	}

	/** Finishes the activity at i; resume: the one below it comes back to the top (else the caller sees to it). */
	private void finish(int i, boolean resume) {
		ActivityController<? extends Activity> ctl = stack.remove(i);
		lastFinished = ctl.get();
		int requestCode = requestCodes.remove(i);
		boolean wasTop = i == stack.size();
		Activity a = ctl.get();
		if (ctl == focused) {
			focus(null);
		}
		ctl.pause().stop().destroy();
		if (i > 0 && requestCode >= 0) {
			ShadowActivity finished = shadowOf(a);
			Activity caller = stack.get(i - 1).get();
			shadowOf(caller).receiveResult(a.getIntent(), finished.getResultCode(), finished.getResultIntent());
		}
		if (resume && wasTop && !stack.isEmpty()) {
			stack.get(stack.size() - 1).restart().resume();
			focus(home ? null : stack.get(stack.size() - 1));
			show(top());
		}
	}

	private void startService(Intent intent) {
		try {
			Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service s = Robolectric.buildService(c, intent).create().startCommand(0, services.size() + 1).get();
			services.add(s);
			if (print) {
				System.out.println("[host] service: " + c.getName());
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void stopService(Intent intent) {
		for (int i = services.size() - 1; i >= 0; i--) {
			if (services.get(i).getClass().getName().equals(intent.getComponent().getClassName())) {
				services.remove(i).onDestroy();
				if (print) {
					System.out.println("[host] service stopped: " + intent.getComponent().getClassName());
				}
			}
		}
	}

	/** Runs the app until the condition holds; false after the time-out. */
	public boolean runUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs the app until an activity of the class is on top. */
	public <T extends Activity> T runUntilTop(Class<T> c, long millis) {
		return runUntil(() -> c.isInstance(top()), millis) ? c.cast(top()) : null;
	}

	private void show(Activity a) {
		if (print && a != null) {
			System.out.println("[host] screen: " + a.getClass().getName() + " \"" + a.getTitle() + "\" "
					+ texts(a.getWindow().getDecorView()));
		}
	}

	/** The texts of the visible views under v, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				out.add(t.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
