/*
 * Reacts to Facebook session changes on the sign-up screen. The first call after the activity is
 * created, and any call with an empty access token, only clears the activity's first-call flag and
 * logs; any later call with a token returns RESULT_OK with that token to the launching screen and
 * finishes the activity.
 */
package com.lo2.signup;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.lo2.login.LoginActivity;

class FacebookSessionCallback implements Session.StatusCallback {

    final SignUpActivity activity;

    FacebookSessionCallback(SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {

        String accessToken = session.getAccessToken();
        if ("".equals(accessToken) || activity.isFirstSessionCallback) {
            activity.isFirstSessionCallback = false;
            Log.d(SignUpActivity.TAG, "NO SessionStatus accessToken");

        } else {

            Intent returnIntent = new Intent(activity, LoginActivity.class);
            returnIntent.putExtra("userLoginViaFacebook", true);
            returnIntent.putExtra("fbAccessToken", accessToken);
            // When the activity is nested, the result must be set on the parent for the launcher
            // to receive it.
            if (activity.getParent() == null) {
                activity.setResult(Activity.RESULT_OK, returnIntent);
            } else {
                activity.getParent().setResult(Activity.RESULT_OK, returnIntent);
            }
            activity.finish();
            Log.d(SignUpActivity.TAG, "SessionStatus accessToken received");
        }
    }
}
