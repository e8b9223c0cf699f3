package com.lo2.mood;

import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * Holds the activity that sent the push and adds nothing else to JsonHttpResponseHandler.
 */
class PushSendCallback extends JsonHttpResponseHandler {
    final ChangeMoodActivity activity;

    PushSendCallback(ChangeMoodActivity activity) {
        this.activity = activity;
    }
}
