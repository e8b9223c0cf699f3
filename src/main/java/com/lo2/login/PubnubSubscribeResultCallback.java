/*
 * Logs whether a PubNub subscribe succeeded or failed, using the message's toString on success and
 * the error's getErrorString on failure.
 */
package com.lo2.login;

import android.util.Log;

import com.pubnub.api.PubnubError;

class PubnubSubscribeResultCallback extends com.pubnub.api.Callback {
    final LoginActivity activity;

    PubnubSubscribeResultCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void successCallback(String channelName, Object message) {
        // message must be non-null, because toString is called on it directly.
        Log.d(LoginActivity.TAG , "pubnubsubscribe has succeeded " +  message.toString());
    }

    public void errorCallback(String channelName, PubnubError error) {
        Log.d(LoginActivity.TAG, "pubnubsubscribe has failed " + error.getErrorString());
    }
}
