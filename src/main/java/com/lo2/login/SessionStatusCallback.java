/*
 * Reacts to Facebook session changes for LoginActivity: a non-empty access token starts a Facebook
 * sign-in unless autoLogin is set, and in every other case autoLogin is reset to false, so the
 * next call that has a token does sign in.
 */
package com.lo2.login;

import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;

class SessionStatusCallback implements Session.StatusCallback {

    final LoginActivity loginActivity;

    SessionStatusCallback(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        String token = session.getAccessToken();
        if (!"".equals(token) && !loginActivity.autoLogin) {
            // The third argument is simply the negation of FLAG_PERSIST.
            loginActivity.loginWithFacebook(token, LoginActivity.FACEBOOK_SIGNIN, !LoginActivity.FLAG_PERSIST.booleanValue()
                    ? true : false);
            Log.d(LoginActivity.TAG, "SessionStatus accessToken = " + token);
            return;
        }
        loginActivity.autoLogin = false;
        Log.d(LoginActivity.TAG, (new StringBuilder()).append("NO SessionStatus accessToken = ").append(token).toString());
    }


}
