package com.lo2.messenger.emoticons;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * For requests whose reply nothing reads, such as the push relay: a failure is only logged.
 */
public class EmptyJsonHandler extends JsonHttpResponseHandler {

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.w(StickerPagerAdapter.logTag, "request failed: " + statusCode, throwable);
    }
}
