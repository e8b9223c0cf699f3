/*
 * Accepts a file name only when it starts with "cache_"; the directory argument is ignored.
 */
package com.lo2.imagecache;

import java.io.File;
import java.io.FilenameFilter;

final class CacheFileFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String filename) {
        return filename.startsWith("cache_");
    }
}
