/*
 * Base JSON HTTP response handler that holds on to the messenger fragment it was created for.
 */
package com.lo2.fragments;

class BaseResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {

    final MessengerFragment fragment;

    BaseResponseHandler(MessengerFragment f) {
        fragment = f;
    }
}
