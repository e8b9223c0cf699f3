package com.lo2.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.lo2.storage.imagecache.UrlSource;

/**
 * Loads images into ImageViews off the main thread: memory cache first, then the disk cache, then
 * processBitmap, which subclasses implement. A view that is reused for another image cancels its
 * earlier load.
 */
public abstract class ImageWorker {

    private static final int FADE_IN_TIME = 200;

    protected Context context;
    private ImageCache imageCache;
    private UrlSource urlSource;
    private boolean fadeInBitmap = true;

    protected ImageWorker(Context context) {
        this.context = context;
    }

    public void setUrlSource(UrlSource urlSource) {
        this.urlSource = urlSource;
    }

    public UrlSource getUrlSource() {
        return urlSource;
    }

    public void setImageCache(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    public void setImageFadeIn(boolean fadeIn) {
        this.fadeInBitmap = fadeIn;
    }

    /**
     * Shows the image at the given position of the URL source. A bitmap in the memory cache is
     * set at once and returned; otherwise a background load starts and null is returned.
     */
    public Bitmap loadBitmap(int index, ImageView imageView) {
        String url = urlSource.get(index);
        Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromMemory(url) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return bitmap;
        }
        if (cancelPotentialWork(url, imageView)) {
            BitmapLoadTask task = new BitmapLoadTask(this, imageView, url);
            imageView.setImageDrawable(new PendingDrawable(context.getResources(), task));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return null;
    }

    /**
     * Cancels the load still pending for the view, if any.
     */
    public static void recycle(ImageView imageView) {
        BitmapLoadTask task = getLoadTask(imageView);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Makes the bitmap for the data (a URL or a resource id); runs on a background thread.
     */
    protected abstract Bitmap processBitmap(Object data);

    /**
     * Background part of a load: disk cache, else processBitmap, whose result is cached.
     */
    Bitmap fetchBitmap(String url) {
        Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromDisk(url) : null;
        if (bitmap == null) {
            bitmap = processBitmap(url);
        }
        if (bitmap != null && imageCache != null) {
            imageCache.addBitmapToCache(url, bitmap);
        }
        return bitmap;
    }

    void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (fadeInBitmap) {
            TransitionDrawable fade = new TransitionDrawable(new Drawable[] {
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(context.getResources(), bitmap) });
            imageView.setImageDrawable(fade);
            fade.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    static BitmapLoadTask getLoadTask(ImageView imageView) {
        if (imageView != null && imageView.getDrawable() instanceof PendingDrawable) {
            return ((PendingDrawable) imageView.getDrawable()).getLoadTask();
        }
        return null;
    }

    /**
     * False when the view is already loading this URL; otherwise any other pending load of the
     * view is cancelled.
     */
    private static boolean cancelPotentialWork(String url, ImageView imageView) {
        BitmapLoadTask task = getLoadTask(imageView);
        if (task != null) {
            if (url.equals(task.url)) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }
}
