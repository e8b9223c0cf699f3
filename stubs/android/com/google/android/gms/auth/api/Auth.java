/*
 * Stand-in for com.google.android.gms.auth.api.Auth of Google Play services (play-services-auth
 * 8.x): the Google sign-in API. Its stand-in is StandInSignInApi.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.StandInSignInApi;
import com.google.android.gms.common.api.Api;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new StandInSignInApi();

    private Auth() {
    }
}
