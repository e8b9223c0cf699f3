/*
 * Cubic ease-in curve that returns t cubed, so motion starts slowly and speeds up; for example,
 * 0.5 maps to 0.125.
 */
package com.lo2.list;

import android.view.animation.Interpolator;

class EaseInCubicInterpolator implements Interpolator
{
	final TodoTaskActivity activity;
	EaseInCubicInterpolator(TodoTaskActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public float getInterpolation(float t)
	{
		return t * t * t;
	}
}
