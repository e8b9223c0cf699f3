/*
 * A ViewPager that asks a TouchImageView child whether it can still pan horizontally, so a zoomed
 * image scrolls before the pager turns the page. Other children use the default check.
 */
package com.veltazo.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class TouchImageViewPager extends ViewPager {

	public TouchImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchImageViewPager(Context context) {
		super(context);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		return v instanceof TouchImageView ? ((TouchImageView) v).canScrollHorizontally(dx) : super.canScroll(v, checkV, dx, x, y);
	}

}
