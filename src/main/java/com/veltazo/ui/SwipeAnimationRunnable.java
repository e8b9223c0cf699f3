/*
 * Advances a SwipeableHiddenView's swipeOffset by one frame per run. It moves the offset toward 1
 * or -1 while opening and toward 0 while closing, and reposts itself every 30 ms until done.
 */
package com.veltazo.ui;

class SwipeAnimationRunnable implements Runnable {
	final SwipeableHiddenView view;

	SwipeAnimationRunnable(SwipeableHiddenView swipeableHiddenView) {
		view = swipeableHiddenView;
	}

	@Override
	public void run() {
		long time;
		if (view.animating) {
			time = System.nanoTime() - view.lastFrameTime;
			// Elapsed ms over animationDuration. For example, 30 ms of a 300 ms duration moves the
			// offset by 0.1.
			float delta = time / 1e6f / view.config.animationDuration;
			float last = view.swipeOffset;
			// The sign of the offset tells which side the view is open to, so on either side
			// opening moves away from zero and closing moves toward it.
			if (view.swipeOffset >= 0) {
				if (view.opening)
					view.swipeOffset += delta;
				else
					view.swipeOffset -= delta;
			} else {
				if (view.opening)
					view.swipeOffset -= delta;
				else
					view.swipeOffset += delta;
			}

			if (view.opening && Math.abs(view.swipeOffset) >= 1) {
				view.swipeOffset = view.swipeOffset >= 0 ? 1 : -1;
				view.animating = false;
			} else if (!view.opening && ((last >= 0 && view.swipeOffset <= 0) || (last < 0 && view.swipeOffset >= 0))) {
				view.swipeOffset = 0;
				view.animating = false;
				view.requestLayout();
			}

			view.lastFrameTime = System.nanoTime();
			view.invalidate();
			if (view.animating)
				view.handler.postDelayed(view.animationRunnable, 30);
		}
	}
}
