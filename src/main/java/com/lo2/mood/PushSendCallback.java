package com.lo2.mood;

import com.e.a.a.s;

/**
 * Holds the activity that sent the push and adds nothing else to s.
 */
class PushSendCallback extends s {
    final ChangeMoodActivity activity;

    PushSendCallback(ChangeMoodActivity activity) {
        this.activity = activity;
    }
}
