/*
 * Logs PubNub unsubscribe results at debug level, including the first callback argument and the
 * message or error text.
 */
package com.lo2.login;

import android.util.Log;

import com.pubnub.api.PubnubError;

class PubnubUnsubscribeDebugCallback extends com.pubnub.api.Callback {
    final LoginActivity activity;

    PubnubUnsubscribeDebugCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void successCallback(String number, Object message) {
        // message must be non-null, because toString is called on it directly.
        Log.d(LoginActivity.TAG , "pubnubsubscribe successcallback unsub " + number + " " + message.toString());
    }

    public void errorCallback(String number, PubnubError error) {
        Log.d(LoginActivity.TAG, "pubnubsubscribe errorcallback unsub" + number + " " + error.toString());
    }
}
