package com.welvidor.imichat.ui;

import android.content.Context;

/**
 * The date picker dialog of the profile screen.
 */
public class DatePickerDialog extends android.app.DatePickerDialog {

	public DatePickerDialog(Context context, OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}
}
