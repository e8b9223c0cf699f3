package com.lo2.fragments;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

/**
 * Logs the end of the media scan that makes a new camera photo visible in the gallery.
 */
class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

    final MessengerFragment fragment;

    MediaScanListener(MessengerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.d(MessengerFragment.TAG, "Scanned " + path + " -> " + uri);
    }
}
