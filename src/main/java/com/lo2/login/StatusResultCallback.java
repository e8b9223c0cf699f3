/*
 * Adapts a Google Play services ResultCallback by casting each Result to Status and passing it to
 * onStatusResult, which is empty unless overridden.
 */
package com.lo2.login;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class StatusResultCallback implements ResultCallback {
    final LoginActivity activity;

    StatusResultCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Result result) {
        // A result that is not a Status throws ClassCastException here.
        onStatusResult((Status) result);
    }

    public void onStatusResult(Status result) {

    }
}
