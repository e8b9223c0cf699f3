package com.lo2.profile;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads profile settings, showing a progress dialog that both result overrides dismiss.
 */
class LoadProfileHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

    ProgressDialog progressDialog;
    final ProfileSettingsActivity activity;

    LoadProfileHandler(final ProfileSettingsActivity aActivity) {
        activity = aActivity;
    }

    @Override
    public void a() {
        progressDialog = ProgressDialog.show(activity, null, "Loading Profile Settings...");
        super.a();
    }

    @Override
    public void a(int statusCode, e_2[] headers, byte[] responseBody, Throwable error) {
        progressDialog.dismiss();
    }

    @Override
    public void a(int statusCode, e_2[] headers, byte[] responseBody) {
        progressDialog.dismiss();
        try {
            JSONObject json = new JSONObject(new String(responseBody));
            // Only status "1" replaces the profile. data is a JSON string, wrapped as {"settings":
            // data} to match what the UserProfile constructor expects.
            if (json.getString("status").equalsIgnoreCase("1")) {
                JSONObject dataObj = new JSONObject(json.getString("data"));
                // The current partner is reset before the new profile is installed and the screen
                // refreshed.
                if (activity.app.getPartner() != null) {
                    activity.app.getPartner().reset();
                }
                UserProfile nProfile = new UserProfile(new JSONObject().put("settings", dataObj));
                activity.app.setProfile(nProfile);
                activity.refreshSettings();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
}
