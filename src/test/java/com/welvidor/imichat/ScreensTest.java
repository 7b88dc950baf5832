/*
 * Completes the guide, then taps MainActivity's tab bar at chosen x positions and checks which
 * ViewFlipper child is displayed. It then opens the profile and shows dialog 1035 with nothing to
 * close it. Advancing time by 30 s must dismiss the dialog and show the connecting-timeout toast.
 */
package com.welvidor.imichat;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ui classes as the screens use them: the tab bar and the progress dialog's time-out. */
public class ScreensTest extends AppTestBase {
	@Test
	public void aTabTapFlipsThePageAndASaveThatGetsNoAnswerTimesOut() {
		AppStart.runGuide(host, startApp(GuideActivity.class), "Alice");
		MainActivity main = host.runUntilTop(MainActivity.class, 20000);
		ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.tabFlipper);
		View tabs = main.findViewById(R.id.Tabs);
		assertEquals(0, flipper.getDisplayedChild());
		// With four equal tabs, 5/8 of the width is the middle of the third tab (index 2), and 1/8
		// below is the middle of the first tab.
		tap(tabs, tabs.getWidth() * 5 / 8); // the third of four tabs
		host.step();
		assertEquals(2, flipper.getDisplayedChild());
		tap(tabs, tabs.getWidth() / 8);
		assertEquals(0, flipper.getDisplayedChild());

		shadowOf(main).clickMenuItem(R.id.menuProfile);
		PersonalProfileActivity profile = host.runUntilTop(PersonalProfileActivity.class, 5000);
		profile.showDialog(1035); // as a save does, here with no answer to end it
		host.step();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		later(30000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(profile.getString(R.string.message_prompt_connecting_timeout), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Dispatches a down event and then an up event 50 ms later at x, both at mid-height, so the
	 * view receives a complete tap.
	 */
	private static void tap(View v, float x) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
	}
}
