/*
 * Handles the reply to the save request sent by UserSettingActivity.saveSettings. A progress
 * dialog kept on the activity covers the request, a toast reports the outcome, and a successful
 * reply becomes the application's new UserProfile.
 */
package com.lo2.settings;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lo2.profile.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the settings save. The activity closes when this handler's onFinish runs, whatever the outcome.
 */
class SaveSettingsHandler extends AsyncHttpResponseHandler {

    final UserSettingActivity activity;

    SaveSettingsHandler(UserSettingActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onStart() {
        activity.progressDialog = ProgressDialog.show(activity, null,
                "Saving settings...");
        super.onStart();
    }

    @Override
    public void onFailure(
            int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Toast.makeText(activity.app,
                "Saving failed. Settings were not saved.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(
            int statusCode, Header[] headers, byte[] responseBody) {
        Toast.makeText(activity.app,
                "Saving successful.", Toast.LENGTH_SHORT).show();

        try {
            // The reply body is taken as the settings object and wrapped under a settings key
            // before UserProfile parses it; a body that is not JSON is only logged and the old
            // profile stays.
            JSONObject json = new JSONObject().put("settings",
                    new JSONObject(new String(responseBody)));

            UserProfile profile = new UserProfile(json);
            activity.app.setProfile(profile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinish() {
        activity.progressDialog.dismiss();
        // Runs after a failure too, so the local hi-res switch reaches the activity's profile
        // either way.
        activity.applyHiResSetting();
        activity.finish();
        super.onFinish();
    }
}
