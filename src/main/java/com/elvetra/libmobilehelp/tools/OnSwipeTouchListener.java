/*
 * Turns touches into swipe and tap calls by feeding every event to a GestureDetector, whose
 * listener invokes the overridable methods.
 */
package com.elvetra.libmobilehelp.tools;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal fling calls onSwipeLeft or onSwipeRight, a tap calls onClick; each does nothing
 * unless overridden.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	static final int SWIPE_THRESHOLD = 100;
	static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	public void onClick() {
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event makes onTouch return true for it, so the view keeps
			// receiving the rest of the gesture.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			onClick();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null) return false;
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			// A fling counts only if it is mostly horizontal, longer than 100 px and faster than
			// 100 px/s: moving 150 px right and 40 px down at 300 px/s calls onSwipeRight, while a
			// 90 px move fails.
			if (Math.abs(diffX) <= Math.abs(diffY) || Math.abs(diffX) <= SWIPE_THRESHOLD || Math.abs(velocityX) <= SWIPE_VELOCITY_THRESHOLD) {
				return false;
			}
			if (diffX > 0) onSwipeRight();
			else onSwipeLeft();
			return true;
		}
	}
}
