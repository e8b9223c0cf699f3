/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi of Google Play services
 * (play-services-auth 8.x). Its stand-in is StandInSignInApi.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client);

    public PendingResult<Status> signOut(GoogleApiClient client);

    public GoogleSignInResult getSignInResultFromIntent(Intent data);
}
