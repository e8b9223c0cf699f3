/*
 * The stand-in behind Auth.GoogleSignInApi (Google sign-in of Play services 8.x; the real
 * implementation class is internal to Play services). Google's sign-in screen cannot be had here,
 * so the sign-in intent already carries the signed-in stand-in account: handed back as the
 * activity's result (RESULT_OK, data = that intent), getSignInResultFromIntent reads from it an
 * account whose e-mail is accountEmail and whose id token is "standin-google:<email>", which the
 * local backend accepts at Google sign-in. A test may set another accountEmail. Data without an
 * account reads as a failed sign-in (no account).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class StandInSignInApi implements GoogleSignInApi {

    /** E-mail of the Google account the stand-in signs in as. */
    public static String accountEmail = "google.user@example.com";

    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_EMAIL = "googleSignInAccount.email";
    private static final String EXTRA_ID_TOKEN = "googleSignInAccount.idToken";
    private static final String TOKEN_PREFIX = "standin-google:";

    @Override
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_EMAIL, accountEmail)
                .putExtra(EXTRA_ID_TOKEN, TOKEN_PREFIX + accountEmail);
    }

    @Override
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
    }

    @Override
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ID_TOKEN)) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_ID_TOKEN));
        return new GoogleSignInResult(account, new Status(CommonStatusCodes.SUCCESS));
    }
}
