/*
 * Run after a delay by ChangeMoodActivity. Sets RESULT_OK with an intent naming HomeActivity, then
 * finishes the mood screen.
 */
package com.lo2.mood;

import android.app.Activity;
import android.content.Intent;

import com.lo2.messenger.HomeActivity;

class ReturnHomeRunnable implements Runnable {
    final ChangeMoodActivity activity;

    ReturnHomeRunnable(ChangeMoodActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Intent returnIntent =
                new Intent(activity, HomeActivity.class);
        activity.setResult(Activity.RESULT_OK, returnIntent);
        activity.finish();
    }
}
