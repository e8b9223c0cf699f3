/*
 * Draws its image turned by angle degrees about the view centre, and measures itself to the
 * bounding box of the turned drawable.
 */
package com.veltazo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

public class RotatableImageView extends ImageView {
	private int angle;

	public RotatableImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Saving first and restoring after super.onDraw keeps the rotation from affecting later
		// drawing on this canvas.
		canvas.rotate(angle % 360, canvas.getWidth() / 2, canvas.getHeight() / 2);
		super.onDraw(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (getDrawable() == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int rawWidth = getDrawable().getIntrinsicWidth();
		int rawHeight = getDrawable().getIntrinsicHeight();

		double angle = Math.toRadians(this.angle);

		// Bounding box of the rotated drawable: a 100 by 50 image measures 50 by 100 at 90 degrees
		// and about 106 by 106 at 45 degrees, with fractions cut off.
		int newWidth = (int) (Math.abs(rawWidth * Math.cos(angle)) + Math.abs(rawHeight * Math.sin(angle)));
		int newHeight = (int) (Math.abs(rawWidth * Math.sin(angle)) + Math.abs(rawHeight * Math.cos(angle)));

		setMeasuredDimension(newWidth, newHeight);
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

}
