/*
 * On click, refreshes the activity's Google session and then starts sign-in, in that order.
 */
package com.lo2.login;

import android.view.View;

class SubmitClickListener implements View.OnClickListener {
    final LoginActivity activity;

    SubmitClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.refreshGoogleSession();
        activity.signIn();
    }
}
