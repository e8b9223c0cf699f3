/*
 * An image view that fits its picture inside the view and lets ImageScaleListener and
 * ImageTouchListener scale and pan it through one shared matrix. init wires both listeners and
 * switches to matrix scaling. onMeasure recomputes the fit, resets saveScale to 1, and sets the
 * base translation and display size. canScrollHorizontally reads the matrix so a pager can tell
 * whether the image still has room to pan.
 */
package com.veltazo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends ImageView {


	/**
	 * Scratch array that receives the matrix's nine values before its translation is read.
	 */
	float matrixValues[];
	Matrix matrix = new Matrix();

	// current touch mode
	int mode = 0;

	// remember some things for zooming
	PointF last = new PointF();
	PointF start = new PointF();
	float minScale = 1f;
	float maxScale = 3f;
	/**
	 * Zoom factor applied on top of the fitted scale; 1 means the image just fits the view.
	 */
	float saveScale = 1f;
	float imageWidth;
	float imageHeight;
	float displayWidth;
	float displayHeight;
	float transX, transY, maxTransX, maxTransY, viewWidth, viewHeight;

	Context context;

	ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}
	
	public TouchImageView(Context context, AttributeSet attrs) {
   	 super(context, attrs);
   	 init(context);
	}   
	
	private void init(Context context) {
		super.setClickable(true);
		this.context = context;
		scaleDetector = new ScaleGestureDetector(context,
				new ImageScaleListener(this));
		matrix.setTranslate(1f, 1f);
		matrixValues = new float[9];
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);
		
		setOnTouchListener(new ImageTouchListener(this));
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// A null bitmap leaves the previous size in place. While no size is known, onMeasure falls
		// back to the drawable's intrinsic size.
		if (bm != null) {
			imageWidth = bm.getWidth();
			imageHeight = bm.getHeight();
		}
	}

	public void setMaxZoom(float x) {
		maxScale = x;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {

		matrix.getValues(matrixValues);
		float x = matrixValues[Matrix.MTRANS_X];

		// If the zoomed image is narrower than the view there is nothing to pan. Otherwise the
		// translation must stay more than one step from each edge. Example: width 800 at saveScale
		// 2 gives 1600 in a 1000-wide view, and x = -300 with direction 1 gives 299 and 1299, so
		// it can scroll.
		if (Math.round(displayWidth * saveScale) < viewWidth)
			return false;
		else if (Math.abs(x) - direction <= 0) {
			return false;
		} else if (Math.abs(x) + viewWidth - direction >= Math
				.round(displayWidth * saveScale)) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		if ((imageWidth <= 0 || imageHeight <= 0) && getDrawable() != null) {
			imageWidth = getDrawable().getIntrinsicWidth();
			imageHeight = getDrawable().getIntrinsicHeight();
		}
		// With no known image size, the matrix is left unchanged.
		if (imageWidth <= 0 || imageHeight <= 0)
			return;

		float scaleX = (float) viewWidth / (float) imageWidth;
		float scaleY = (float) viewHeight / (float) imageHeight;
		// Taking the smaller ratio fits the whole image. A 500 by 500 image in a 1000 by 800 view
		// scales by 1.6 to 800 by 800, centred with transX 100 and transY 0.
		float scale = Math.min(scaleX, scaleY);
		matrix.setScale(scale, scale);
		setImageMatrix(matrix);
		saveScale = 1f;

		transY = viewHeight - (scale * imageHeight);
		transX = viewWidth - (scale * imageWidth);
		transY = transY / 2;
		transX = transX / 2;

		matrix.postTranslate(transX, transY);
		// The fitted image's size on screen, 800 by 800 in that example.
		displayWidth = viewWidth - (transX * 2);
		displayHeight = viewHeight - (transY * 2);

		// With saveScale just reset to 1, these come to minus twice the centring offsets, -200 and
		// 0 in that example.
		maxTransX = (viewWidth * saveScale) - viewWidth - (2 * transX * saveScale);
		maxTransY = (viewHeight * saveScale) - viewHeight - (2 * transY * saveScale);

		setImageMatrix(matrix);
	}
}
