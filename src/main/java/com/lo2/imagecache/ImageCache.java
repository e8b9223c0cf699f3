package com.lo2.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;

import java.io.File;

/**
 * Bitmap cache with an optional in-memory layer and an optional disk layer. Either field stays
 * null when its layer is disabled in the params.
 */
public class ImageCache {

    static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap
            .CompressFormat.JPEG;

    private LruCache<String, Bitmap> memoryCache;
    private DiskCache diskCache;

    /**
     * Get the ImageCache instance for the provided context and uniqueName,
     * using default cache parameters.
     */
    public static ImageCache getInstance(FragmentActivity context,
                                         String uniqueName) {
        return getInstance(context, new ImageCacheParams(uniqueName));
    }

    /**
     * Get the ImageCache instance for the provided context and cacheParams.
     * An instance already held by the context's retainer is reused, otherwise
     * a new one is created and handed to the retainer.
     */
    public static ImageCache getInstance(FragmentActivity context,
                                         ImageCacheParams cacheParams) {
        CacheRetainer retainer = CacheRetainer.get(context.getSupportFragmentManager());

        ImageCache imageCache = (ImageCache) retainer.getCache();

        // Create a new instance if the retainer holds none yet
        if (imageCache == null) {
            // cacheParams apply only when the instance is first created. Later calls return the
            // retained instance unchanged, whatever params they pass.
            imageCache = new ImageCache(context, cacheParams);
            retainer.setCache(imageCache);
        }

        return imageCache;
    }

    /**
     * Initializes caches for actual use
     */
    private void initCache(Context context, ImageCacheParams cacheParams) {
        File diskCacheDir = DiskCache.getDiskCacheDir(context,
                cacheParams.uniqueName);

        if (cacheParams.diskCacheEnabled) {
            diskCache = DiskCache.open(context, diskCacheDir,
                    cacheParams.diskCacheSize);
            diskCache.setCompressParams(cacheParams.compressFormat,
                    cacheParams.compressQuality);
            if (cacheParams.initDiskCacheOnCreate) {
                // Set up disk cache
                diskCache.initDiskCache();
            }
        }

        if (cacheParams.memoryCacheEnabled) {
            // MemoryCache weighs entries by byte count, so memCacheSize is a byte budget.
            memoryCache = new MemoryCache(this, cacheParams.memCacheSize);
        }

    }

    public ImageCache(Context context, ImageCacheParams cacheParams) {
        initCache(context, cacheParams);
    }

    /**
     * Adds a bitmap to both memory and disk cache.
     * 
     * @param data
     *            Unique identifier for the bitmap to store
     * @param bitmap
     *            The bitmap to store
     * @return The Uri of the disk cache entry if one was written, null otherwise
     */
    public Uri addBitmapToCache(String data, Bitmap bitmap) {

        // Null data or a null bitmap stores nothing and returns null.
        if (data == null || bitmap == null) {
            return null;
        }

        // Strip any query parameters
        String[] slice = data.split("\\?");
        // Only the part before the first '?' is kept, so "a.jpg?sig=1" and "a.jpg?sig=2" share the
        // entry "a.jpg".
        String key = slice[0];

        // Add to memory cache
        if (memoryCache != null && memoryCache.get(key) == null) {
            memoryCache.put(key, bitmap);
        }

        // Add to disk cache
        if (diskCache != null && !diskCache.containsKey(key)) {
            // An existing disk entry is never overwritten. Only a fresh write yields a Uri, so a
            // repeated call returns null.
            return diskCache.put(key, bitmap);
        }

        return null;
    }

    /**
     * Get from memory cache.
     * 
     * @param data
     *            Unique identifier for which item to look for
     * @return The bitmap if found in cache, null otherwise
     */
    public Bitmap getBitmapFromMemory(String data) {
        // data must not be null while a memory cache exists, because split would throw
        // NullPointerException.
        if (memoryCache != null) {

            // Strip any query parameters
            String[] slice = data.split("\\?");
            String key = slice[0];

            final Bitmap memBitmap = memoryCache.get(key);
            if (memBitmap != null) {
                return memBitmap;
            }
        }

        return null;
    }

    /**
     * Get from disk cache.
     * 
     * @param data
     *            Unique identifier for which item to look for
     * @return The bitmap if found in cache, null otherwise
     *
     */
    public Bitmap getBitmapFromDisk(String data) {
        Bitmap bitmap = null;

        // data must not be null while a disk cache exists, because split would throw
        // NullPointerException.
        if (diskCache != null) {
            // Strip any query parameters
            String[] slice = data.split("\\?");
            String key = slice[0];

            bitmap = diskCache.get(key);
        }
        return bitmap;
    }


}
