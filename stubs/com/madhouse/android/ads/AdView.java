/*
 * Stand-in for the ad SDK's banner view (MainActivity, ChatWindowsActivity, ChatroomWindowsActivity):
 * a plain text view that shows a placeholder instead of fetching ads.
 */
package com.madhouse.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs, int defStyle, String adSpaceId,
			int refreshInterval, int adMeasure, int animation, boolean isTestMode) {
		super(context, attrs, defStyle);
		setGravity(Gravity.CENTER);
		setText("AD");
	}
}
