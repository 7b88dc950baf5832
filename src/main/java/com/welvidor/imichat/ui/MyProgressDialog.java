package com.welvidor.imichat.ui;

import android.content.Context;

/**
 * A progress dialog drawn with the theme its caller gives (R.style.Dialog_Fullscreen).
 */
public class MyProgressDialog extends android.app.ProgressDialog {

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
	}
}
