package com.lo2.imagecache;

import android.graphics.Bitmap;
import android.os.Build;

/**
 * Bitmap and connection helpers of the image cache.
 */
public class BitmapUtils {

    /**
     * Bytes the bitmap's pixels take.
     */
    public static int getByteCount(Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    /**
     * Before Froyo, reusing a kept-alive HTTP connection could corrupt the next response, so
     * keep-alive is switched off there before downloading.
     */
    public static void initialize() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }
}
