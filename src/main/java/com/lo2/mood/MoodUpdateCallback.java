package com.lo2.mood;

import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * Holds the activity whose mood is being saved and adds nothing else to s.
 */
class MoodUpdateCallback extends s {
    final ChangeMoodActivity activity;

    MoodUpdateCallback(ChangeMoodActivity activity) {
        this.activity = activity;
    }
}
