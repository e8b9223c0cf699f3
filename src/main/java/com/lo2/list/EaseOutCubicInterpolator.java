/*
 * Cubic ease-out curve that returns (t−1)³+1, so motion starts fast and slows near the end; for
 * example, 0.5 maps to 0.875.
 */
package com.lo2.list;

import android.view.animation.Interpolator;

class EaseOutCubicInterpolator implements Interpolator
{
	final TodoTaskActivity activity;
	EaseOutCubicInterpolator(TodoTaskActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public float getInterpolation(float t) {
		t -= 1.0f;
		return t * t * t + 1.0f;
	}
}
