package com.lo2.mood;

import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * Holds the activity whose mood is being saved and adds nothing else to JsonHttpResponseHandler.
 */
class MoodUpdateCallback extends JsonHttpResponseHandler {
    final ChangeMoodActivity activity;

    MoodUpdateCallback(ChangeMoodActivity activity) {
        this.activity = activity;
    }
}
