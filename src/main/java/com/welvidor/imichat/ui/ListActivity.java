package com.welvidor.imichat.ui;

import com.welvidor.imichat.ImiNotification;

/**
 * Base class of the app's list screens: tells ImiNotification when the screen starts, stops and is
 * destroyed, so that it knows whether the app runs in the background.
 */
public class ListActivity extends android.app.ListActivity {
	private boolean isRunInBackground;

	@Override
	protected void onStart() {
		super.onStart();
		ImiNotification.cancelBackgroudNotificationIf(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ImiNotification.showBackgroudNotificationIf(this, isFinishing());
		if (!isFinishing()) {
			isRunInBackground = true;
		}
	}

	@Override
	protected void onDestroy() {
		if (isRunInBackground) {
			ImiNotification.removeActivityFromRemainList(this);
		}
		super.onDestroy();
	}
}
