package com.lo2.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A size-bounded cache of image files in one directory. Each entry is a file named "cache_" plus
 * the URL-encoded key; when the files together exceed the byte limit the least recently used
 * ones are deleted.
 */
public class DiskCache {

    private static final String TAG = DiskCache.class.getSimpleName();
    private static final String CACHE_FILENAME_PREFIX = "cache_";

    private final File cacheDir;
    private final long maxCacheByteSize;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int compressQuality = 70;

    private DiskCache(File cacheDir, long maxByteSize) {
        this.cacheDir = cacheDir;
        this.maxCacheByteSize = maxByteSize;
    }

    /**
     * The folder of the named cache inside the app's cache directory.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    public static DiskCache open(Context context, File cacheDir, long maxByteSize) {
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Log.e(TAG, "Could not create the cache folder " + cacheDir);
        }
        return new DiskCache(cacheDir, maxByteSize);
    }

    public void setCompressParams(Bitmap.CompressFormat compressFormat, int quality) {
        this.compressFormat = compressFormat;
        this.compressQuality = quality;
    }

    /**
     * Brings the folder within the byte limit.
     */
    public void initDiskCache() {
        trimToSize();
    }

    public String getFilePath(String key) {
        try {
            return cacheDir.getAbsolutePath() + File.separator + CACHE_FILENAME_PREFIX
                    + URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean containsKey(String key) {
        return new File(getFilePath(key)).exists();
    }

    /**
     * Writes the bitmap compressed under the key; returns the file's Uri, or null if writing
     * failed.
     */
    public Uri put(String key, Bitmap bitmap) {
        File file = new File(getFilePath(key));
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file), 8192);
            if (!bitmap.compress(compressFormat, compressQuality, out)) {
                return null;
            }
            out.close();
            out = null;
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + key, e);
            if (out != null) {
                file.delete();
            }
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
        trimToSize();
        return Uri.fromFile(file);
    }

    /**
     * The decoded bitmap of the key, or null when it is not cached.
     */
    public Bitmap get(String key) {
        File file = new File(getFilePath(key));
        if (!file.exists()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public void remove(String key) {
        new File(getFilePath(key)).delete();
    }

    public void clearCache() {
        File[] files = cacheDir.listFiles(new CacheFileFilter());
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private void trimToSize() {
        File[] files = cacheDir.listFiles(new CacheFileFilter());
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        Arrays.sort(files, new OldestFirstComparator());
        for (int i = 0; i < files.length && size > maxCacheByteSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }

    /**
     * Orders files by last use, the oldest first.
     */
    static final class OldestFirstComparator implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            long diff = a.lastModified() - b.lastModified();
            return diff < 0 ? -1 : diff > 0 ? 1 : 0;
        }
    }
}
