/*
 * Runs one ImageWorker fetch off the main thread and hands the bitmap back on it. The view is held
 * only weakly, so a discarded view can still be collected. The result is set only if the view's
 * current task is still this one.
 */
package com.lo2.imagecache;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads one URL for ImageWorker and sets it on the view, unless the view has moved on to another
 * load meanwhile.
 */
class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

    final ImageWorker worker;
    final String url;
    private final WeakReference<ImageView> viewReference;

    BitmapLoadTask(ImageWorker worker, ImageView imageView, String url) {
        this.worker = worker;
        this.url = url;
        this.viewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Skips the network fetch when the task is cancelled or its view has already been
        // collected.
        if (isCancelled() || viewReference.get() == null) {
            return null;
        }
        return worker.fetchBitmap(url);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = viewReference.get();
        if (isCancelled() || bitmap == null || imageView == null) {
            return;
        }
        // A recycled view gets a newer task, so a late result from this one must not overwrite the
        // newer image.
        if (ImageWorker.getLoadTask(imageView) == this) {
            worker.setImageBitmap(imageView, bitmap);
        }
    }
}
