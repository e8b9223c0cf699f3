/*
 * Async HTTP handler that writes the response body to the error log under the messenger fragment's
 * tag, on both success and failure. A null body is skipped.
 */
package com.lo2.fragments;

import cz.msebera.android.httpclient.Header;

import android.util.Log;

class ErrorLogResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

    final MessengerFragment fragment;

    ErrorLogResponseHandler(MessengerFragment f) {
        fragment = f;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
        if (binaryData != null) {
            // The bytes are decoded with the platform default charset.
            Log.e(MessengerFragment.TAG, new String(binaryData));
        }
    }

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
		if (binaryData != null) {
			Log.e(MessengerFragment.TAG, new String(binaryData));
		}
	}
}
