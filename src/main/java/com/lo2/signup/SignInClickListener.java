/*
 * On a button click, asks the activity to sign out of Google and then at once start a new Google
 * sign-in.
 */
package com.lo2.signup;

import android.view.View;

class SignInClickListener implements View.OnClickListener {

    final SignUpActivity activity;

    SignInClickListener(SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.signOutGoogle();
        activity.startGoogleSignIn();
    }
}
