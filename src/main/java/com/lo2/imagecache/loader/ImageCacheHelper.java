package com.lo2.imagecache.loader;

import android.os.Build;

/**
 * Platform checks for the image loader.
 */
public class ImageCacheHelper {

    /**
     * True from Honeycomb on, where the image views may hand their clicks to the activity.
     */
    public static boolean isEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
