package com.welvidor.imichat.ui;

import android.content.Context;
import android.os.Handler;

/**
 * A progress dialog that can give up: once it has been showing for the time set with setTimeOut,
 * it calls its OnTimeOutListener once and dismisses itself.
 */
public class ProgressDialog extends android.app.ProgressDialog {

	public interface OnTimeOutListener {
		void onTimeOut(ProgressDialog dialog);
	}

	private long mTimeOut;
	private OnTimeOutListener mTimeOutListener;
	private final Handler mHandler = new Handler();
	private final Runnable mTimeOutRunnable = new Runnable() {
		public void run() {
			if (isShowing()) {
				if (mTimeOutListener != null) {
					mTimeOutListener.onTimeOut(ProgressDialog.this);
				}
				dismiss();
			}
		}
	};

	public ProgressDialog(Context context) {
		super(context);
	}

	public static ProgressDialog createProgressDialog(Context context, long time,
			OnTimeOutListener listener) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTimeOut(time, listener);
		return dialog;
	}

	public void setTimeOut(long time, OnTimeOutListener listener) {
		mTimeOut = time;
		mTimeOutListener = listener;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mTimeOut > 0) {
			mHandler.postDelayed(mTimeOutRunnable, mTimeOut);
		}
	}

	@Override
	protected void onStop() {
		mHandler.removeCallbacks(mTimeOutRunnable);
		super.onStop();
	}
}
