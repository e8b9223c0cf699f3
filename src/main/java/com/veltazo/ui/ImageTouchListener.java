/*
 * Handles drag and tap gestures for TouchImageView, sharing state with ImageScaleListener through
 * the view's fields. Each event goes first to the view's scale detector, and then the matrix's
 * current translation is read. A one-finger move translates by the finger's delta, clamped so the
 * translation stays within [-maxTrans, 0] on each axis. An axis whose scaled size is smaller than
 * the view does not move. After every event the matrix is applied to the view and the view is
 * redrawn.
 */
package com.veltazo.ui;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

class ImageTouchListener implements View.OnTouchListener {
    final TouchImageView imageView;

    ImageTouchListener(TouchImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Feeding the detector first lets onScaleBegin switch mode to zoom before the drag check
        // below runs.
        imageView.scaleDetector.onTouchEvent(event);
        imageView.matrix.getValues(imageView.matrixValues);
        float x = imageView.matrixValues[Matrix.MTRANS_X];
        float y = imageView.matrixValues[Matrix.MTRANS_Y];
        PointF curr = new PointF(event.getX(), event.getY());

        // Modes: 0 = none, 1 = drag, 2 = zoom
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // last holds the previous point for move deltas, and start keeps the down point
                // for tap detection.
                imageView.last.set(event.getX(), event.getY());
                imageView.start.set(imageView.last);
                imageView.mode = 1;
                break;

            case MotionEvent.ACTION_MOVE:
                if (imageView.mode == 1) {
                    float deltaX = curr.x - imageView.last.x;
                    float deltaY = curr.y - imageView.last.y;
                    float scaleWidth = Math.round(imageView.displayWidth * imageView.saveScale);
                    float scaleHeight = Math.round(imageView.displayHeight * imageView.saveScale);

                    // Example of the clamp: with y = -50 and deltaY = 80, y + deltaY is 30, which
                    // is above 0, so deltaY becomes 50 and the translation ends at exactly 0.
                    if (scaleWidth < imageView.viewWidth) {
                        deltaX = 0;
                        if (y + deltaY > 0)
                            deltaY = -y;
                        else if (y + deltaY < -imageView.maxTransY)
                            deltaY = -(imageView.maxTransY + y);
                    } else if (scaleHeight < imageView.viewHeight) {
                        // A scaled height smaller than the view locks vertical movement and clamps
                        // only the horizontal delta.
                        deltaY = 0;
                        if (x + deltaX > 0)
                            deltaX = -x;
                        else if (x + deltaX < -imageView.maxTransX)
                            deltaX = -(imageView.maxTransX + x);
                    } else {
                        // When the image is larger than the view on both axes, each axis is
                        // clamped separately.
                        if (x + deltaX > 0)
                            deltaX = -x;
                        else if (x + deltaX < -imageView.maxTransX)
                            deltaX = -(imageView.maxTransX + x);

                        if (y + deltaY > 0)
                            deltaY = -y;
                        else if (y + deltaY < -imageView.maxTransY)
                            deltaY = -(imageView.maxTransY + y);
                    }
                    imageView.matrix.postTranslate(deltaX, deltaY);
                    // Moves the reference point so the next move's delta is measured from here,
                    // not from the down point.
                    imageView.last.set(curr.x, curr.y);
                }
                break;

            case MotionEvent.ACTION_UP:
                // A release less than 3 pixels from the down point on both axes counts as a tap
                // and calls performClick.
                imageView.mode = 0;
                int xDiff = (int) Math.abs(curr.x - imageView.start.x);
                int yDiff = (int) Math.abs(curr.y - imageView.start.y);
                if (xDiff < 3 && yDiff < 3)
                    imageView.performClick();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger of a pinch ends zoom without starting a drag. Dragging
                // resumes only after the next down event.
                imageView.mode = 0;
                break;
        }

        imageView.setImageMatrix(imageView.matrix);
        imageView.invalidate();
        return true; // indicate event was handled
    }
}
