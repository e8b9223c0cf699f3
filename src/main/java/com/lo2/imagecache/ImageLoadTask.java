/*
 * Runs a single image load for CacheCleaner. On a background thread, ImageDownloader turns the URL
 * into a file and ImageUtils.loadRotatedBitmap decodes it at the requested size. On the main
 * thread, the result is kept under the key. It is shown only if CacheCleaner.pendingKeys still
 * maps the view to that key.
 */
package com.lo2.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lo2.helpers.ImageUtils;

import java.io.File;

/**
 * Downloads one image for CacheCleaner (or takes it from the disk cache), decodes it to the size
 * and shows it, if the view still waits for it.
 */
class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

    final Context context;
    final ImageView view;
    final String url;
    final String key;
    final int size;
    final BaseAdapter adapter;
    final View progress;

    ImageLoadTask(Context context, ImageView view, String url, String key, int size, BaseAdapter adapter,
            View progress) {
        this.context = context;
        this.view = view;
        this.url = url;
        this.key = key;
        this.size = size;
        this.adapter = adapter;
        this.progress = progress;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        File file = ImageDownloader.downloadToFile(context, url);
        // A null file ends the load with no bitmap. onPostExecute then keeps nothing, but it still
        // hides the progress view if the view is still waiting.
        if (file == null) {
            Log.d(CacheCleaner.TAG, "Not loaded: " + url);
            return null;
        }
        return ImageUtils.loadRotatedBitmap(context, file, size);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            // The bitmap is kept even when the view has since been given another key.
            CacheCleaner.keep(key, bitmap);
        }
        // A reused view maps to its newer key. For example, if a view asked for "a" and then "b",
        // the "a" task stops here and leaves the "b" load's progress and image alone.
        if (!key.equals(CacheCleaner.pendingKeys.get(view))) {
            return;
        }
        CacheCleaner.pendingKeys.remove(view);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        // On failure the view keeps whatever it already showed; only the progress view was hidden.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
