/*
 * LRU bitmap cache whose capacity is counted in bytes. Each entry weighs its bitmap's byte count,
 * so maxSize, taken from ImageCacheParams.memCacheSize (5 MB by default), is a byte budget.
 */
package com.lo2.imagecache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

class MemoryCache extends LruCache<String, Bitmap> {

    final ImageCache owner;

    MemoryCache(ImageCache owner, int maxSize) {
        super(maxSize);
        this.owner = owner;
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return getBitmapSize(key, bitmap);
    }

    protected int getBitmapSize(String key, Bitmap bitmap) {
        return BitmapUtils.getByteCount(bitmap);
    }

}
