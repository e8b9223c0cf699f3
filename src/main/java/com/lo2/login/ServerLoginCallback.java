/*
 * Handles the reply to an email and password login. On status 1 it reads the access token, starts
 * the next step through loginWithCredentialsAsync, and wipes caches and preferences if the app
 * version or the user email changed. It then stores the email, password, token and a logged-in
 * flag and resets both tutorial flags. Other statuses and failed requests show a toast and call
 * resetLoginState(1). A progress dialog covers the request when showProgress is set.
 */
package com.lo2.login;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lo2.base.LifeOfTwo;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.imagecache.CacheCleaner;
import com.lo2.database.ChatDatabase;
import com.lo2.messenger.R;

import org.json.JSONObject;

class ServerLoginCallback extends JsonHttpResponseHandler {
    final LoginActivity activity;
    final boolean showProgress;
    final String email;
    final String password;
    final boolean isSignUp;

    ServerLoginCallback(LoginActivity activity, boolean showProgress, String email, String password, boolean isSignUp) {
        this.activity = activity;
        this.showProgress = showProgress;
        this.email = email;
        this.password = password;
        this.isSignUp = isSignUp;
    }

    @Override
    public void onStart() {
        if (showProgress) {
            activity.progressDialog = ProgressDialog.show(activity, null,
                    activity.getString(R.string.logging_in_to_twyxt));
        }
        super.onStart();
    }

    @Override
    public void onFailure(int responseCode, Header[] headers, Throwable e,
                                 JSONObject json_response) {
        // Without a JSON body the generic failure toast is shown; with one, the incorrect-details
        // toast is shown and the body is logged.
        if (json_response == null) {
            Log.d(LoginActivity.TAG, "error" + responseCode + e);
            Toast.makeText(activity, R.string.error_login_failed,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.error_login_incorrect_details,
                    Toast.LENGTH_SHORT).show();
            Log.e(LoginActivity.TAG, json_response.toString());
        }
        String getStack = "";
        // Builds one text line per stack frame, with line number, file name and class name, for
        // the debug log below.
        for (int i = 0; i < e.getStackTrace().length; i++) {
            getStack = getStack + " linenumber:"
                    + e.getStackTrace()[i].getLineNumber() + ", filename:"
                    + e.getStackTrace()[i].getFileName() + ", classname:"
                    + e.getStackTrace()[i].getClassName() + "\n";
        }
        Log.d(LoginActivity.TAG, "fb login: " + email
                + " " + e.getMessage()
                + " ,cause:" + e.getCause() + " stack trace:" + getStack);

        // The dialog exists only if onStart created it under showProgress, hence the null check.
        if (activity.progressDialog != null) {
            activity.progressDialog.cancel();
        }

        activity.resetLoginState(1);

        super.onFailure(responseCode, headers, e, json_response);
    }

    @Override
    public void onSuccess(int responseCode, Header[] headers,
                                     JSONObject json_response) {
        String status = json_response.optString("status");
        Log.v(LoginActivity.TAG, LoginActivity.TAG + " "
                + status);

        JSONObject data;
        // Any status other than "1", including a missing one, gets the error_login_dne_user toast
        // and a state reset.
        if (!"1".equals(status)) {
            Toast.makeText(activity, R.string.error_login_dne_user,
                    Toast.LENGTH_SHORT).show();
            activity.resetLoginState(1);
        } else {
            // A missing access_token becomes an empty string, which is still passed on and saved.
            data = json_response.optJSONObject("data");
            String access_token;
            if (data.has("access_token")) {
                access_token = data.optString("access_token");
            } else {
                access_token = "";
            }

            activity.loginWithCredentialsAsync(email, access_token, showProgress, isSignUp);
            // This must run before saveCredentials: the check compares against the previously
            // stored email, and clearing wipes every preference, which saveCredentials then writes
            // back.
            clearCacheIfUserChanged(email);
            saveCredentials(email, password, access_token);
            // Both tutorial flags are reset on every successful login.
            TwyxtPrefs.setTutorialShown(activity, false);
            TwyxtPrefs.setListTutorialShown(activity, false);
        }

        super.onSuccess(responseCode, headers, json_response);
    }

    /**
     * Clears when the installed version code differs from currentVersionCode, or else when the
     * email differs from userLO2Email. Example: stored 41 and installed 42 clears; equal codes
     * with the same email keep the cache.
     */
    private void clearCacheIfUserChanged(String userEmail) {
        // Get package info
        PackageManager manager = activity.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(activity.getPackageName(), 0);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // -1 matches the default used when no version is stored, so an unreadable version with no
        // stored value falls through to the email check.
        int appVersionCode = info != null ? info.versionCode : -1;

        if(appVersionCode != activity.prefs.getInt("currentVersionCode", -1)) {
            // Update cache
            Log.v(LoginActivity.TAG, "New app version: " + appVersionCode + ". Clearing cache...");
            clearCache();
            // The version code is written after clearCache, which erases it along with the rest of
            // prefs, so the next login with the same version does not clear again.
            activity.prefs.edit().putInt("currentVersionCode", appVersionCode).commit();
        } else if(!userEmail.equals(activity.prefs.getString("userLO2Email", ""))) {
            // Update cache
            Log.v(LoginActivity.TAG, "New user. Clearing cache...");
            clearCache();
            // The version code is written back for the same reason: clearCache has just erased it.
            activity.prefs.edit().putInt("currentVersionCode", appVersionCode).commit();
        } else {
            // Keep old cache
            Log.v(LoginActivity.TAG, "Old user. Retaining cache...");
        }
    }

    private void clearCache() {
        // Clears the chat database, the files handled by CacheCleaner and the AQuery bitmap memory
        // cache.
        ChatDatabase.newInstance(activity).clearAll();
        CacheCleaner.clean(activity);
        com.androidquery.callback.BitmapAjaxCallback.clearCache();

        // Clear old user data from memory
        ((LifeOfTwo) activity.getApplicationContext()).setThumbnailByDate(null);
        ((LifeOfTwo) activity.getApplicationContext()).setPhotoData(null);

        // This erases everything in prefs, including values stored earlier in this login, such as
        // the userUUID from the Facebook or Google callback.
        activity.prefs.edit().clear().commit();

        // Restore preferences we don't want cleared
        TwyxtPrefs.setUserLoginViaFacebook(activity, activity.facebookLogin);
        // These come from activity fields set by the provider callbacks, which is why they survive
        // the clear.
        TwyxtPrefs.setUserLoginViaGoogle(activity, activity.googleLogin);
        TwyxtPrefs.setNewUser(activity, activity.signedUp);
    }

    /**
     * Each value gets its own edit and commit, so the four writes are not applied as one unit.
     */
    private void saveCredentials(String userEmail, String userPassword, String access_token) {
        activity.prefs.edit().putString("userLO2Email", userEmail)
                .commit();
        activity.prefs.edit()
                .putString("userLO2Password", userPassword)
                .commit();
        activity.prefs.edit()
                .putString("access_token", access_token)
                .commit();
        activity.prefs.edit().putBoolean("loggedin", true)
                .commit();
    }

    @Override
    public void onFinish() {
        if (showProgress) {
            activity.progressDialog.cancel();
        }
        super.onFinish();
    }
}
