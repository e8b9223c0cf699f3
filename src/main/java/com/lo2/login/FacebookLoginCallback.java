/*
 * Handles the JSON reply to a Facebook sign-in request. When showProgress is set, a progress
 * dialog covers the request. A reply with a data object supplies email, password and uuid, updates
 * the activity's provider and new-user flags and stored preferences, and then hands the email and
 * password to the activity's credential login with the same progress and error flags. Failed
 * requests become toasts chosen by network availability.
 */
package com.lo2.login;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lo2.messenger.R;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookLoginCallback extends JsonHttpResponseHandler {
    final LoginActivity activity;
    /**
     * These flags are unboxed in if tests, so callers must pass non-null values.
     */
    final Boolean showProgress;
    final Boolean showErrors;

    FacebookLoginCallback(LoginActivity activity, Boolean showProgress, Boolean showErrors) {
        this.activity = activity;
        this.showProgress = showProgress;
        this.showErrors = showErrors;
    }

    @Override
    public void onStart() {
        if(showProgress) {
            activity.progressDialog = ProgressDialog.show(activity, null, "Logging in with FB account...");
        }
        super.onStart();
    }

    @Override
    public void onFailure(int responseCode, Header[] headers, Throwable e, JSONObject json_response ) {
        // Without connectivity the generic login-failed toast is shown; otherwise the
        // Facebook-specific one.
        if (!activity.isNetworkAvailable()) {
            Toast.makeText(activity,R.string.error_login_failed,Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity,R.string.error_facebook_signin,Toast.LENGTH_LONG).show();
        }
        activity.progressDialog.dismiss();
        super.onFailure(responseCode, headers, e, json_response);
    }

    @Override
    public void onSuccess(int responseCode, Header[] headers, JSONObject json_response) {
        Log.d(LoginActivity.TAG, "fb login response");
        // A reply whose error field equals this text stops here with a toast: credential login is
        // not attempted and super.onSuccess is not called.
        if("invalid fb profile with no email".equals(json_response.optString("error"))) {
            Toast.makeText(activity, "You must have a valid email to login with Facebook.", Toast.LENGTH_LONG).show();
        } else {
            try {
                JSONObject data = json_response.getJSONObject("data");


                // Missing fields become empty strings, so in this block only a missing data object
                // raises JSONException.
                String userEmail = data.has("email")? data.optString("email") : "";
                String userPassword =  data.has("password")? data.optString("password") : "";
                String uuid =  data.has("uuid")? data.optString("uuid") : "";

                // These activity fields are set before the credential login;
                // ServerLoginCallback.clearCache writes them back into preferences after it wipes
                // them.
                activity.signedUp = data.optBoolean("isNewUser", false);
                activity.facebookLogin = true;
                activity.googleLogin = false;

                // commit writes synchronously, so both values are stored before
                // loginWithCredentials runs.
                activity.prefs.edit().putString("userUUID", uuid).commit();
                activity.prefs.edit().putBoolean("userLoginViaFacebook", true).commit();
                activity.loginWithCredentials(userEmail, userPassword, showProgress, showErrors);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity, R.string.error_facebook_signin, Toast.LENGTH_LONG).show();
            }
            super.onSuccess(responseCode, headers, json_response);
        }
    }

    @Override
    public void onFinish() {
        // Cancels the dialog that onStart created under the same showProgress flag.
        if(showProgress) {
            activity.progressDialog.cancel();
        }
        super.onFinish();
    }
}
