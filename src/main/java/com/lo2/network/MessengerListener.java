/*
 * onLoadStarted comes before the background work, and onPhotosLoaded follows with the payload,
 * which may be null.
 */
package com.lo2.network;

/**
 * Callbacks of AsyncPhotoLoader.
 */
public interface MessengerListener {
   void onPhotosLoaded(HistoryPayload payload);
   void onLoadStarted();
}
