package com.welvidor.imichat.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvidor.imichat.BuddyLinearLayout;

/**
 * The index strip at the right edge of the friend list: from top to bottom the slots of the
 * user's own entry (heart), A to Z and '#'. Touching or dragging over it jumps the list to the
 * slot's letter and shows the letter over the list until the finger lifts.
 */
public class IndexImageView extends ImageView {
	private static final int LETTER_SLOTS = 27;
	private int mTopSlots;
	private int mPosition = -1;

	/**
	 * @param screenWidth the screen's width; the strip takes a tenth of it
	 * @param height the strip's height
	 * @param topSlots how many slots above 'A' stand for the top of the list
	 */
	public IndexImageView(Context context, int screenWidth, int height, int topSlots) {
		super(context);
		mTopSlots = topSlots;
		setLayoutParams(new FrameLayout.LayoutParams(screenWidth / 10, height,
				Gravity.RIGHT | Gravity.TOP));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int slots = mTopSlots + LETTER_SLOTS;
		int slot = (int) (event.getY() * slots / Math.max(getHeight(), 1));
		slot = Math.max(0, Math.min(slots - 1, slot));
		// 0 for the top, 1..26 for A..Z, 27 for '#', as BuddyLinearLayout.changeTv takes it
		int position = Math.max(0, slot - mTopSlots + 1);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			BuddyLinearLayout.changeIndexBackground(1);
			BuddyLinearLayout.changeVisible(true);
			mPosition = position;
			BuddyLinearLayout.changeTv(position);
			break;
		case MotionEvent.ACTION_MOVE:
			if (position != mPosition) {
				mPosition = position;
				BuddyLinearLayout.changeTv(position);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPosition = -1;
			BuddyLinearLayout.changeVisible(false);
			BuddyLinearLayout.changeIndexBackground(0);
			break;
		}
		return true;
	}
}
