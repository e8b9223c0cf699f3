/*
 * Receives the result of the activity's Google sign-out, casts it to Status and passes it to
 * handleStatus, whose body takes no action.
 */
package com.lo2.signup;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class SignOutResultCallback implements ResultCallback {

    final SignUpActivity activity;

    SignOutResultCallback(SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Result result) {
        handleStatus((Status) result);
    }

    public void handleStatus(Status status) {

    }
}
