/*
 * Keeps an ordered list of TabMember entries that addTabMember appends to. onMeasure sizes the bar
 * from the tallest normal icon plus one line of text, and onDraw splits the width equally among
 * the tabs. onTouchEvent maps the x of an ACTION_UP onto the same equal slots, so drawn tabs and
 * hit areas line up. mSelected is a list index, while the listener receives the member's own id.
 */
package com.welvidor.imichat.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.welvidor.imichat.R;

import java.util.ArrayList;

/**
 * The tab bar of MainActivity: draws its tabs side by side, each with its icon over its text, the
 * selected one (at first tab 0) with its "over" icon on the selected background. A tap on a tab
 * selects it and tells the OnTabClickListener the tab's id.
 */
public class imiTab extends View {

	/**
	 * One tab: the id is what the click listener receives, and normalRes and overRes are the
	 * drawable ids of the unselected and selected icon.
	 */
	public static class TabMember {
		private int mId;
		private String mText;
		private int mNormalRes;
		private int mOverRes;

		public TabMember(int id, String text, int normalRes, int overRes) {
			mId = id;
			mText = text;
			mNormalRes = normalRes;
			mOverRes = overRes;
		}

		public int getId() {
			return mId;
		}

		public String getText() {
			return mText;
		}

		public int getNormalRes() {
			return mNormalRes;
		}

		public int getOverRes() {
			return mOverRes;
		}
	}

	public interface OnTabClickListener {
		void onTabClick(int tabId);
	}

	private ArrayList<TabMember> mTabMembers = new ArrayList<TabMember>();
	private int mSelected = 0;
	private OnTabClickListener mListener;
	private Paint mTextPaint;
	private int mPadding;

	public imiTab(Context context) {
		super(context);
		init();
	}

	public imiTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
		mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
				getResources().getDisplayMetrics());
		if (getBackground() == null) {
			setBackgroundResource(R.drawable.tab_bg);
		}
	}

	public void addTabMember(TabMember member) {
		mTabMembers.add(member);
		invalidate();
	}

	/** Puts member in place of the tab at index. */
	public void setTabMember(int index, TabMember member) {
		// index must be an existing position; ArrayList.set throws for anything outside 0..size-1.
		mTabMembers.set(index, member);
	}

	public void setOnTabClickListener(OnTabClickListener l) {
		mListener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int iconHeight = 0;
		for (TabMember member : mTabMembers) {
			Drawable icon = getResources().getDrawable(member.getNormalRes());
			iconHeight = Math.max(iconHeight, icon.getIntrinsicHeight());
		}
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// The three paddings sit above the icon, between icon and text, and below the text.
		// Example: with a 4 px padding, a 48 px icon and a 28 px text line, the height is 12+48+28
		// = 88 px.
		int height = 3 * mPadding + iconHeight + (int) Math.ceil(fm.descent - fm.ascent);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mTabMembers.size();
		if (count == 0) {
			return;
		}
		// This is integer division: a width of 481 with 4 tabs gives 120 px per tab and leaves the
		// last pixel unused.
		int tabWidth = getWidth() / count;
		int height = getHeight();
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// The text baseline sits mPadding plus the descent above the bottom, and iconBottom lies
		// mPadding above the text's top (ascent is negative), matching onMeasure.
		float textBase = height - mPadding - fm.descent;
		int iconBottom = (int) (textBase + fm.ascent) - mPadding;
		for (int i = 0; i < count; i++) {
			TabMember member = mTabMembers.get(i);
			int left = i * tabWidth;
			boolean selected = (i == mSelected);
			if (selected) {
				Drawable bg = getResources().getDrawable(R.drawable.tab_selected_bg);
				bg.setBounds(left, 0, left + tabWidth, height);
				bg.draw(canvas);
			}
			Drawable icon = getResources().getDrawable(
					selected ? member.getOverRes() : member.getNormalRes());
			int w = Math.max(icon.getIntrinsicWidth(), 0);
			int h = Math.max(icon.getIntrinsicHeight(), 0);
			int room = Math.max(iconBottom - mPadding, 0);
			// A bar shorter than measured scales the icon down and keeps its aspect: a 60x80 icon
			// with 40 px of room becomes 30x40.
			if (h > room) {
				w = w * room / h;
				h = room;
			}
			int iconLeft = left + (tabWidth - w) / 2;
			icon.setBounds(iconLeft, iconBottom - h, iconLeft + w, iconBottom);
			icon.draw(canvas);
			mTextPaint.setColor(selected ? Color.WHITE : Color.LTGRAY);
			canvas.drawText(member.getText(), left + tabWidth / 2f, textBase, mTextPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = mTabMembers.size();
		if (count == 0 || getWidth() == 0) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Uses the same equal slots as onDraw: with a width of 480 and 4 tabs, x=250 gives
			// 250*4/480 = 2.08, truncated to 2.
			int index = (int) (event.getX() * count / getWidth());
			if (index >= 0 && index < count) {
				mSelected = index;
				invalidate();
				if (mListener != null) {
					mListener.onTabClick(mTabMembers.get(index).getId());
				}
			}
		}
		// Returning true for every action claims the gesture from ACTION_DOWN on, which is what
		// lets the ACTION_UP reach this view.
		return true;
	}
}
