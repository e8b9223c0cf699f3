package com.lo2.mood;

import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * Holds the activity that sent the push and adds nothing else to s.
 */
class PushSendCallback extends s {
    final ChangeMoodActivity activity;

    PushSendCallback(ChangeMoodActivity activity) {
        this.activity = activity;
    }
}
