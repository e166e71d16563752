package com.master.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * Holds the left menu, the right menu and the content above them, in that order. A sideways drag
 * moves the content: to the right it shows the left menu, to the left the right menu, and the
 * opposite drag brings the content back. Taps and vertical scrolls go on to the touched view.
 */
public class BidirSlidingLayout extends RelativeLayout implements View.OnTouchListener {

	private View mLeftMenu;
	private View mRightMenu;
	private View mContent;
	private int mTouchSlop;
	private float mXDown;
	private float mYDown;
	private float mStartX;
	private boolean mIsSliding;

	public BidirSlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mLeftMenu = getChildAt(0);
		mRightMenu = getChildAt(1);
		mContent = getChildAt(2);
		slideTo(0);
	}

	/** The view's touches drive the sliding. */
	public void setScrollEvent(View view) {
		view.setOnTouchListener(this);
	}

	public void scrollToContentFromLeftMenu() {
		slideTo(0);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mXDown = event.getRawX();
			mYDown = event.getRawY();
			mStartX = mContent.getTranslationX();
			mIsSliding = false;
			break;

		case MotionEvent.ACTION_MOVE:
			float distance = event.getRawX() - mXDown;
			if (!mIsSliding && Math.abs(distance) > mTouchSlop
					&& Math.abs(distance) > Math.abs(event.getRawY() - mYDown)) {
				mIsSliding = true;
				// The touched view no longer gets this gesture, so it drops its press and long press.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				v.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mIsSliding) {
				// An open menu slides back to the content, never past it to the other menu.
				float x = Math.max(-mRightMenu.getWidth(), Math.min(mLeftMenu.getWidth(), mStartX + distance));
				slideTo(mStartX > 0 ? Math.max(x, 0) : mStartX < 0 ? Math.min(x, 0) : x);
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsSliding) {
				// Settles on whichever is nearer: the content or the menu being shown.
				float x = mContent.getTranslationX();
				slideTo(x > mLeftMenu.getWidth() / 2 ? mLeftMenu.getWidth()
						: x < -mRightMenu.getWidth() / 2 ? -mRightMenu.getWidth() : 0);
			}
			break;
		}
		return mIsSliding;
	}

	private void slideTo(float x) {
		mContent.setTranslationX(x);
		mLeftMenu.setVisibility(x > 0 ? VISIBLE : INVISIBLE);
		mRightMenu.setVisibility(x < 0 ? VISIBLE : INVISIBLE);
	}
}
