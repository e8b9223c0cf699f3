/*
 * Mutable settings read by ImageCache when it builds its caches: memory and disk sizes in bytes,
 * the disk compression format and quality, and flags for which caches to create and whether to
 * initialize the disk cache at once.
 */
package com.lo2.imagecache;

import android.graphics.Bitmap;

public class ImageCacheParams {

    public String uniqueName;
    public int memCacheSize = 1024 * 1024 * 5; // 5MB
    public int diskCacheSize = 1024 * 1024 * 10; // 10MB
    public Bitmap.CompressFormat compressFormat = ImageCache.DEFAULT_COMPRESS_FORMAT;
    public int compressQuality = 70;
    public boolean memoryCacheEnabled = true;
    public boolean diskCacheEnabled = true;
    public boolean initDiskCacheOnCreate = false;

    public ImageCacheParams(String uniqueName) {
        this.uniqueName = uniqueName;
    }

}
