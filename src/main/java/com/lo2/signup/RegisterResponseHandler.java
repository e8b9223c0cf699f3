/*
 * Handles the JSON reply to the registration request sent by the sign-up activity. onStart shows a
 * progress dialog and onFinish cancels it. In between, onSuccess reads the reply's "error" field
 * and either shows an error toast or hands the stored e-mail and password back to the activity,
 * which returns them to the login screen. onFailure shows a toast only when the reply has no JSON
 * body.
 */
package com.lo2.signup;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lo2.messenger.R;

import org.json.JSONObject;

class RegisterResponseHandler extends JsonHttpResponseHandler {
    final SignUpActivity activity;
    private final String email;
    private final String password;

    RegisterResponseHandler(SignUpActivity activity, String email, String password) {
        this.activity = activity;
        this.email = email;
        this.password = password;
    }

    @Override
    public void onStart() {
        // The progress dialog is stored on the activity so that onFinish() can cancel it.
        activity.progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.signing_up));
        super.onStart();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // A failure that carries a JSON error body shows no toast and is only logged.
        if (errorResponse == null) {
            Toast.makeText(activity, activity.getString(R.string.error_generic), Toast.LENGTH_LONG).show();
        }
        Log.i(SignUpActivity.TAG, "register onFailure() statusCode: " + statusCode);
        super.onFailure(statusCode, headers, throwable, errorResponse);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Log.d(SignUpActivity.TAG, "response: " + response.toString());
        String error = "";
        if (response.has("error")) {
            error = response.optString("error");
        }
        if (response.has("email")) {
            response.optString("email");
        }
        if (response.has("uuid")) {
            response.optString("uuid");
        }
        // An absent or empty "error" means success. Example: an error equal to the taken-email
        // string shows that message; any other non-empty value, such as "bad", shows the
        // invalid-email message.
        if (!"".equals(error)) {
            if (activity.getString(R.string.error_taken_email).equals(error)) {
                Toast.makeText(activity, activity.getString(R.string.error_taken_email), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.error_email_invalid), Toast.LENGTH_LONG).show();
            }
        } else {
            activity.returnResultToLogin(email, password);
        }
        super.onSuccess(statusCode, headers, response);
    }

    @Override
    public void onFinish() {
        // This cancels the dialog created in onStart(), so onStart() must have run first or progressDialog is
        // still null.
        activity.progressDialog.cancel();
        super.onFinish();
    }
}
