package com.elvetra.libmobilehelp.tools;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims the view it was built with while a finger is down on the view it listens to, and restores
 * it on up or cancel. It never consumes the touch, so click listeners still fire.
 */
public class ButtonHighlighterOnTouchListener implements View.OnTouchListener {

	static final float DIMMED = 0.5f;

	/**
	 * It can differ from the view that is touched, so one touch target can dim another view.
	 */
	private final View highlightedView;

	public ButtonHighlighterOnTouchListener(View highlightedView) {
		this.highlightedView = highlightedView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		// ACTION_MOVE is ignored, so a finger dragged off the view keeps it dimmed until up or
		// cancel.
		if (action == MotionEvent.ACTION_DOWN) {
			highlightedView.setAlpha(DIMMED);
		}
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			highlightedView.setAlpha(1f);
		}
		return false;
	}
}
