/*
 * An AlertDialog subclass that adds no behaviour; each constructor passes its arguments unchanged
 * to the matching AlertDialog constructor.
 */
package com.welvidor.imichat.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CustomedDialog extends AlertDialog{

	/**
	 * Protected, unlike the other two.
	 */
	protected CustomedDialog(Context context) {
		super(context);
	}

	public CustomedDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomedDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

}
