/*
 * Response handler for the gallery's message-list request. It marks the fragment as loading while
 * the request runs. On success it turns each chat or photo entry into a ChatMessage cached under
 * its full photo path's cache key, then links grid positions to messages again through
 * bindMessages. A failure only logs the body, so cachedMessages keeps whatever earlier responses
 * put there.
 */
package com.lo2.fragments;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lo2.message.MessageStatus;
import com.lo2.e.message.ChatMessage;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.ImageUtils;
import com.lo2.helpers.MessageCodec;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ImageListHandler extends AsyncHttpResponseHandler {
    final PhotoGalleryFragment gallery;

    ImageListHandler(PhotoGalleryFragment gallery2) {
        gallery = gallery2;
    }

    @Override
    public void onStart() {
        // onHiddenChanged reads this flag so that it does not start a second list fetch while this
        // one runs; onFinish clears it after success or failure.
        gallery.isLoading = true;
        super.onStart();
    }

    @Override
    public void onFinish() {
        gallery.isLoading = false;
        super.onFinish();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        if (responseBody != null) {
            Log.v(PhotoGalleryFragment.TAG, new String(responseBody));
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        Log.v(PhotoGalleryFragment.TAG, new String(responseBody));

        try {
            JSONArray entries = new JSONObject(new String(responseBody)).getJSONArray("data");
            for (int ii = 0; ii < entries.length(); ii++) {
                // The inner catch skips only a malformed entry, and the rest of the array is still
                // cached.
                try {
                    JSONObject e = entries.getJSONObject(ii);
                    // This path is read before the type check, so any entry lacking lo2.photo.full
                    // throws here and is skipped, even a chat entry.
                    String path = e.getJSONObject("lo2").getJSONObject("photo").getString("full");
                    FeedItemType type = MessageCodec.parseMessageType(e.toString());

                    // only chat and photo messages are mapped to thumbnails
                    if (type == FeedItemType.CHAT || type == FeedItemType.PHOTO) {
                        ChatMessage msg = MessageCodec.parseChatMessage(gallery.app, e.toString(), MessageStatus.SENT);
                        gallery.cachedMessages.put(ImageUtils.buildCacheKey(path), msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Uses whatever list is loaded now. If photos have not arrived yet, onPhotosLoaded
            // binds again later.
            gallery.bindMessages(gallery.imageList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
