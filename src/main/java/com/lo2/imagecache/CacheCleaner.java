package com.lo2.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lo2.helpers.AppConfig;
import com.lo2.messenger.R;

import java.net.URLDecoder;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads photos and avatars by URL or S3 object key into ImageViews, keeping decoded bitmaps in
 * memory and the downloaded files in the "http" disk cache, and clears both.
 */
public class CacheCleaner {

    static final String TAG = CacheCleaner.class.getSimpleName();
    private static final String HTTP_CACHE = "http";
    private static final long HTTP_CACHE_SIZE = 10485760L;

    private static final MemoryCache memoryCache = new MemoryCache(null, 1024 * 1024 * 4);
    private static final Executor loaders = Executors.newFixedThreadPool(3);
    /**
     * The key each view waits for; a view reused for another image drops the earlier result.
     */
    static final Map<ImageView, String> pendingKeys = new WeakHashMap<ImageView, String>();
    private static boolean downloaderReady = false;

    /**
     * Shows the image of the URL, with the default resource and the progress view while it loads;
     * the adapter, if any, is told when it arrives.
     */
    public static void loadImage(ImageView view, String url, int defaultRes, int size, BaseAdapter adapter,
            View progress) {
        String key = toKey(view.getContext(), url);
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap != null) {
            pendingKeys.remove(view);
            view.setImageBitmap(bitmap);
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
            return;
        }
        if (defaultRes != 0) {
            view.setImageResource(defaultRes);
        }
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        pendingKeys.put(view, key);
        Context context = view.getContext().getApplicationContext();
        if (!downloaderReady) {
            // The downloader's S3 client and bucket are static; constructing one sets them up.
            new ImageDownloader(context, size);
            downloaderReady = true;
        }
        new ImageLoadTask(context, view, url, key, size, adapter, progress).executeOnExecutor(loaders);
    }

    public static void loadImage(ImageView view, String url, int size, BaseAdapter adapter) {
        loadImage(view, url, 0, size, adapter, null);
    }

    public static void loadThumbnail(ImageView view, String url, int size, BaseAdapter adapter) {
        loadImage(view, url, 0, size, adapter, null);
    }

    /**
     * Forgets one image, in memory and on disk.
     */
    public static void remove(Context context, String url) {
        String key = toKey(context, url);
        memoryCache.remove(key);
        DiskCache.open(context, DiskCache.getDiskCacheDir(context, HTTP_CACHE), HTTP_CACHE_SIZE).remove(key);
    }

    /**
     * Deletes the downloaded image files.
     */
    public static void clean(Context context) {
        DiskCache.open(context, DiskCache.getDiskCacheDir(context, HTTP_CACHE), HTTP_CACHE_SIZE).clearCache();
    }

    /**
     * Forgets every image, in memory and on disk.
     */
    public static void clear(Context context) {
        memoryCache.evictAll();
        clean(context);
    }

    static void keep(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    /**
     * The S3 object key of a URL or key, as ImageDownloader files it: without the query, decoded,
     * and without everything up to the S3 endpoint and bucket.
     */
    private static String toKey(Context context, String url) {
        String key = URLDecoder.decode(url.split("\\?")[0]);
        String s3Host = context.getString(R.string.s3_endpoint) + "/" + context.getString(AppConfig.getBucketResId()) + "/";
        int index = key.indexOf(s3Host);
        return index == -1 ? key : key.substring(index + s3Host.length());
    }
}
