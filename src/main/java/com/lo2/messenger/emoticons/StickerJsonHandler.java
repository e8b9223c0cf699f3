/*
 * Handles the reply to the sticker catalogue request. On success it walks the "data" array and
 * only logs each pack's product id and name, so nothing is stored or shown; on failure it logs the
 * HTTP status and the error.
 */
package com.lo2.messenger.emoticons;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the sticker catalogue: the packs on sale, each with its product id and name.
 */
class StickerJsonHandler extends JsonHttpResponseHandler {

    final StickerPagerAdapter pagerAdapter;

    StickerJsonHandler(StickerPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // optJSONArray gives null when "data" is missing or is not an array, so such a reply is
        // ignored instead of throwing.
        JSONArray packs = response.optJSONArray("data");
        if (packs == null) {
            return;
        }
        for (int i = 0; i < packs.length(); i++) {
            // An item that is not an object comes back as null and is skipped; optString yields ""
            // for a missing field.
            JSONObject pack = packs.optJSONObject(i);
            if (pack != null) {
                Log.d(StickerPagerAdapter.logTag, "on sale: " + pack.optString("productId") + " " + pack.optString("name"));
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.w(StickerPagerAdapter.logTag, "sticker catalogue not loaded: " + statusCode, throwable);
    }
}
