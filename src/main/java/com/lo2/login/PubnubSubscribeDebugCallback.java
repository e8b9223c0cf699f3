/*
 * Logs PubNub subscribe results at debug level, adding the channel given at construction and the
 * message or error text to each line.
 */
package com.lo2.login;

import android.util.Log;

import com.pubnub.api.PubnubError;

class PubnubSubscribeDebugCallback extends com.pubnub.api.Callback {
    final LoginActivity activity;
    final String channel;

    PubnubSubscribeDebugCallback(LoginActivity activity, String channel) {
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public void successCallback(String number, Object message) {
        Log.d(LoginActivity.TAG , "pubnubsubscribe successcallback subscribe" + channel + " " + message.toString());
    }

    public void errorCallback(String number, PubnubError error) {
        Log.d(LoginActivity.TAG, "pubnubsubscribe errorcallback subscribe " + channel + " " + error.toString());
    }
}
