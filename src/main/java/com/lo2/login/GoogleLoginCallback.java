/*
 * Handles the raw reply to a Google sign-in request. The body is parsed as JSON, and its data
 * object supplies email, password and uuid. The activity is marked as a Google login and the
 * values go on to the activity's credential login. Failures are logged, and when showErrors is
 * set, they are also reported with a toast chosen by network availability.
 */
package com.lo2.login;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.lo2.messenger.R;

import org.json.JSONException;
import org.json.JSONObject;

class GoogleLoginCallback extends com.loopj.android.http.AsyncHttpResponseHandler {
    final LoginActivity activity;
    final Boolean showProgress;
    final Boolean showErrors;

    GoogleLoginCallback(LoginActivity activity, Boolean showProgress, Boolean showErrors) {
        this.activity = activity;
        this.showProgress = showProgress;
        this.showErrors = showErrors;
    }

    @Override
    public void onStart() {
        if(showProgress) {
            activity.progressDialog = ProgressDialog.show(activity, null, "Logging in with Google account...");
        }
        super.onStart();
    }

    @Override
    public void onFailure(int responseCode, Header[] headers, byte[] response, Throwable e) {
        // The body is logged whenever one is present, even if errors are not shown to the user.
        if (response != null)
            Log.e(LoginActivity.TAG, "google login error: " + new String(response));
        // With showErrors false the user sees nothing; only the log line above records the
        // failure.
        if (!showErrors)
            return;
        if (!activity.isNetworkAvailable()) {
            Toast.makeText(activity, R.string.error_login_failed, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, R.string.error_google_signin, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSuccess(int responseCode, Header[] headers, byte[] response) {
        Log.d(LoginActivity.TAG, "google login response");
        try {
            // The bytes are decoded with the platform default charset; a body that is not a JSON
            // object, or that has no data object, ends in the catch below.
            JSONObject json_response = new JSONObject(new String(response));
            JSONObject data = json_response.getJSONObject("data");

            String userEmail = data.has("email")? data.optString("email") : "";
            String userPassword =  data.has("password")? data.optString("password") : "";
            String uuid =  data.has("uuid")? data.optString("uuid") : "";

            activity.signedUp = data.optBoolean("isNewUser", false);
            // Setting facebookLogin to false clears any value left by an earlier Facebook attempt,
            // so clearCache restores the Google flag alone.
            activity.facebookLogin = false;
            activity.googleLogin = true;

            activity.prefs.edit().putString("userUUID", uuid).commit();
            activity.prefs.edit().putBoolean("userLoginViaGoogle", true).commit();
            activity.loginWithCredentials(userEmail, userPassword, showProgress, showErrors);
        } catch (JSONException e) {
            e.printStackTrace();
            if (showErrors)
                Toast.makeText(activity, R.string.error_google_signin, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFinish() {
        // The null check covers the case where onStart did not create a dialog.
        if (showProgress && activity.progressDialog != null)
            activity.progressDialog.dismiss();
        super.onFinish();
    }
}
