package com.welvidor.imichat.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line text view whose text scrolls across it (the chat room's notice line).
 */
public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context) {
		super(context);
		init();
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

	/** Shows the text and starts it scrolling. */
	public void setMarqueeText(String text) {
		setText(text);
		setVisibility(VISIBLE);
		setSelected(true);
	}
}
