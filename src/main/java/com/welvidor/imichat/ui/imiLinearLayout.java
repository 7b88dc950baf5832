package com.welvidor.imichat.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A tab page of MainActivity. MainActivity hands its own life-cycle calls, context menu, dialogs
 * and activity results on to the pages; a page overrides those it needs, the rest do nothing.
 */
public class imiLinearLayout extends LinearLayout {

	public imiLinearLayout(Context context) {
		super(context);
	}

	public imiLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Called once by MainActivity, with itself, after its content view is set. */
	public void onCreate(Context context) {
	}

	/** Called when the page is shown. */
	public void onUpdate() {
	}

	public void onRestart() {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	/** Returns the dialog of this page with the given id, or null if the page has none. */
	public Dialog onCreateDialog(int id) {
		return null;
	}
}
