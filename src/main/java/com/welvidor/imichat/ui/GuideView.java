package com.welvidor.imichat.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.welvidor.imichat.R;

/**
 * The guide's pages side by side, one screen wide each; it shows one page at a time (at first the
 * one its default_screen attribute names) and scrolls smoothly to the page snapToScreen asks for.
 * The touches that drag it are handled by its OnTouchListener (GuideActivity).
 */
public class GuideView extends ViewGroup {
	private Scroller mScroller;
	private int mCurrentScreen;
	private boolean mFirstLayout = true;
	private final Runnable mScrollStep = new Runnable() {
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				postOnAnimation(this);
			}
		}
	};

	public GuideView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GuideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GuideView, defStyle, 0);
		mCurrentScreen = a.getInt(R.styleable.GuideView_default_screen, 0);
		a.recycle();
		mScroller = new Scroller(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
		if (mFirstLayout || changed) {
			mScroller.forceFinished(true);
			scrollTo(mCurrentScreen * getWidth(), 0);
			mFirstLayout = false;
		}
	}

	/** The index of the page shown, or being scrolled to. */
	public int getCurrentChild() {
		return mCurrentScreen;
	}

	public Scroller getScroller() {
		return mScroller;
	}

	public int getGuideViewScrollX() {
		return getScrollX();
	}

	/** Scrolls to the page that shows most of itself now. */
	public void snapToDestination() {
		int width = getWidth();
		snapToScreen(width > 0 ? (getScrollX() + width / 2) / width : mCurrentScreen);
	}

	/** Scrolls smoothly to page whichScreen (kept within the pages). */
	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mCurrentScreen = whichScreen;
		int delta = whichScreen * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		removeCallbacks(mScrollStep);
		postOnAnimation(mScrollStep);
	}
}
