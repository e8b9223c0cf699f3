/*
 * Styles a red rounded text badge and, through attachTo, puts the target and the badge in a new
 * FrameLayout at the target's index in its parent, so the badge sits over the target. show and
 * hide only switch visibility between VISIBLE and GONE.
 */
package com.widget.badge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count badge laid over the top right corner of a target view. The target is wrapped in
 * a FrameLayout in its parent, with the badge above it; the badge starts hidden.
 */
public class TabBadge extends TextView {

	public TabBadge(Context context, View target) {
		super(context);
		// Sizes are in dp times density: at density 2, padding is 8 px and the corner radius 16
		// px.
		float density = context.getResources().getDisplayMetrics().density;
		int padding = Math.round(4 * density);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		setGravity(Gravity.CENTER);
		setPadding(padding, 0, padding, 0);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(8 * density);
		setBackgroundDrawable(background);
		setVisibility(View.GONE);
		attachTo(target);
	}

	private void attachTo(View target) {
		// Without a ViewGroup parent nothing is attached, and the badge stays in no layout.
		if (target == null || !(target.getParent() instanceof ViewGroup)) {
			return;
		}
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		// Read before removal so the container takes the target's slot with the same params.
		ViewGroup.LayoutParams targetParams = target.getLayoutParams();
		parent.removeView(target);

		FrameLayout container = new FrameLayout(getContext());
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Added after the target, so it is drawn above it.
		container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		parent.addView(container, index, targetParams);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
