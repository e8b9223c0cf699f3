package com.lo2.imagecache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * The empty drawable an ImageView shows while its load runs; it ties the view to that load.
 */
class PendingDrawable extends BitmapDrawable {

    private final WeakReference<BitmapLoadTask> taskReference;

    PendingDrawable(Resources res, BitmapLoadTask task) {
        super(res, (Bitmap) null);
        this.taskReference = new WeakReference<BitmapLoadTask>(task);
    }

    BitmapLoadTask getLoadTask() {
        return taskReference.get();
    }
}
