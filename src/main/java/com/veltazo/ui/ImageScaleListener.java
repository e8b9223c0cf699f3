/*
 * Handles pinch zoom for TouchImageView by editing the view's shared fields directly: mode,
 * saveScale, maxTransX/maxTransY and matrix. Each step multiplies saveScale by the detector's
 * factor and clamps it to the range [minScale, maxScale]. It then recomputes the factor actually
 * applied, so the matrix lands on the limit, and recomputes the pan limits. While the scaled image
 * fits inside the view in either dimension, it zooms around the view centre; otherwise it zooms
 * around the pinch focus. When zooming out, the matrix translation is pulled back within
 * [-maxTrans, 0]. ImageTouchListener feeds events to the detector and applies the matrix
 * afterwards.
 */
package com.veltazo.ui;

import android.graphics.Matrix;
import android.view.ScaleGestureDetector;

class ImageScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final TouchImageView imageView;

    ImageScaleListener(TouchImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // zoom mode
        imageView.mode = 2;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float mScaleFactor = detector.getScaleFactor();
        float origScale = imageView.saveScale;
        imageView.saveScale *= mScaleFactor;

        // Example: saveScale 2.8, maxScale 3 and factor 1.2 give 3.36. That is clamped to 3, and
        // the factor becomes 3/2.8, about 1.071, so the matrix scale stops exactly at the limit.
        if (imageView.saveScale > imageView.maxScale) {
            imageView.saveScale = imageView.maxScale;
            mScaleFactor = imageView.maxScale / origScale;
        } else if (imageView.saveScale < imageView.minScale) {
            imageView.saveScale = imageView.minScale;
            mScaleFactor = imageView.minScale / origScale;
        }

        // Pan limits for the new scale. For example, with viewWidth 400, saveScale 2 and transX 0,
        // maxTransX is 800 - 400 - 0 = 400.
        imageView.maxTransX = imageView.viewWidth * imageView.saveScale - imageView.viewWidth - (2 * imageView.transX * imageView.saveScale);
        imageView.maxTransY = imageView.viewHeight * imageView.saveScale - imageView.viewHeight - (2 * imageView.transY * imageView.saveScale);

        // If the scaled image is no larger than the view on either axis, it scales around the view
        // centre so it stays centred instead of following the fingers.
        if (imageView.displayWidth * imageView.saveScale <= imageView.viewWidth || imageView.displayHeight * imageView.saveScale <= imageView.viewHeight) {
            imageView.matrix.postScale(mScaleFactor, mScaleFactor, imageView.viewWidth / 2.0F, imageView.viewHeight / 2.0F);

            // Only shrinking can leave the image shifted past its bounds, so translation is
            // corrected only when the factor is below 1.
            if (mScaleFactor < 1) {
                imageView.matrix.getValues(imageView.matrixValues);
                float x = imageView.matrixValues[Matrix.MTRANS_X];
                float y = imageView.matrixValues[Matrix.MTRANS_Y];
                if (mScaleFactor < 1) {
                    // When the scaled width is narrower than the view, only the vertical
                    // translation is clamped. Otherwise only the horizontal one is clamped.
                    if (Math.round(imageView.displayWidth * imageView.saveScale) < imageView.viewWidth) {
                        if (y < -imageView.maxTransY)
                            imageView.matrix.postTranslate(0, -(y + imageView.maxTransY));
                        else if (y > 0)
                            imageView.matrix.postTranslate(0, -y);
                    } else {
                        if (x < -imageView.maxTransX)
                            imageView.matrix.postTranslate(-(x + imageView.maxTransX), 0);
                        else if (x > 0)
                            imageView.matrix.postTranslate(-x, 0);
                    }
                }
            }
        } else {
            // A larger image scales around the pinch focus point, and on zoom-out both axes are
            // clamped back into [-maxTrans, 0].
            imageView.matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

            imageView.matrix.getValues(imageView.matrixValues);
            float x = imageView.matrixValues[Matrix.MTRANS_X];
            float y = imageView.matrixValues[Matrix.MTRANS_Y];
            if (mScaleFactor < 1) {
                if (x < -imageView.maxTransX)
                    imageView.matrix.postTranslate(-(x + imageView.maxTransX), 0);
                else if (x > 0)
                    imageView.matrix.postTranslate(-x, 0);
                if (y < -imageView.maxTransY)
                    imageView.matrix.postTranslate(0, -(y + imageView.maxTransY));
                else if (y > 0)
                    imageView.matrix.postTranslate(0, -y);
            }
        }
        // Returning true tells the detector the scale was consumed, so the next step's factor is
        // measured from this one.
        return true;

    }
}
