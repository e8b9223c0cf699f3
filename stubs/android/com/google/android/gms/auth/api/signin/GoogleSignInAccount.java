/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount of Google Play services
 * (play-services-auth 8.x): the signed-in account that StandInSignInApi gives back.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
