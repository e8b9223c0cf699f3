package com.lo2.storage.imagecache;

/**
 * The image URLs an ImageWorker loads, addressed by position.
 */
public class UrlSource {

    private final String[] urls;

    public UrlSource(String[] urls) {
        this.urls = urls;
    }

    public int getSize() {
        return urls.length;
    }

    public String get(int index) {
        return urls[index];
    }
}
