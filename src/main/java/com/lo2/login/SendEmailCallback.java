/*
 * Handles the reply to a password-reset email request, with a progress dialog shown for the whole
 * request. A status of "1" gives a success toast. Any other status, or a failed request, shows an
 * error toast and passes the same address to showResetEmailError.
 */
package com.lo2.login;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lo2.messenger.R;

import org.json.JSONObject;

class SendEmailCallback extends JsonHttpResponseHandler {
    final LoginActivity activity;
    final String email;

    SendEmailCallback(LoginActivity activity, String email) {
        this.activity = activity;
        this.email = email;
    }

    @Override
    public void onStart() {
        activity.progressDialog = ProgressDialog.show(activity, null,
                "Sending email...");
        super.onStart();
    }

    @Override
    public void onFailure(int responseCode, Header[] headers, Throwable e,
                                 JSONObject json_response) {
        Toast.makeText(activity, R.string.error_generic, Toast.LENGTH_SHORT)
                .show();
        activity.showResetEmailError(email);
        super.onFailure(responseCode, headers, e, json_response);
    }

    @Override
    public void onSuccess(int responseCode, Header[] headers,
                                     JSONObject json_response) {
        // A missing status becomes the empty string and counts as failure, like any value other
        // than "1".
        String status = json_response.has("status") ? json_response
                .optString("status") : "";
        if ("1".equals(status)) {
            Toast.makeText(activity, R.string.email_sent_successfully,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.error_email_invalid_2,
                    Toast.LENGTH_SHORT).show();
            activity.showResetEmailError(email);
        }
        super.onSuccess(responseCode, headers, json_response);
    }

    @Override
    public void onFinish() {
        // onStart creates this dialog with no flag check, unlike the login callbacks, so no null
        // check is made before dismissing it.
        activity.progressDialog.dismiss();
        super.onFinish();
    }
}
