/*
 * Loads the profile over HTTP behind a modal progress dialog. onStart shows the dialog and either
 * outcome dismisses it. A success reply with status "1" resets the current partner, installs a new
 * UserProfile built from the reply's data, and refreshes the activity's settings view.
 */
package com.lo2.profile;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

class LoadProfileHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

    ProgressDialog progressDialog;
    final ProfileSettingsActivity activity;

    LoadProfileHandler(final ProfileSettingsActivity aActivity) {
        activity = aActivity;
    }

    @Override
    public void onStart() {
        progressDialog = ProgressDialog.show(activity, null, "Loading Profile Settings...");
        super.onStart();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // On failure the dialog is dismissed and nothing else happens: the current profile stays
        // and no message is shown.
        progressDialog.dismiss();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        progressDialog.dismiss();
        try {
            JSONObject json = new JSONObject(new String(responseBody));
            // Only status "1" replaces the profile. data (an object or a JSON string) is the
            // user-details data, which holds "settings" as the UserProfile constructor expects.
            if (json.getString("status").equalsIgnoreCase("1")) {
                JSONObject dataObj = new JSONObject(json.getString("data"));
                // The old partner's fields are cleared before the new profile replaces the app's
                // profile.
                if (activity.app.getPartner() != null) {
                    activity.app.getPartner().reset();
                }
                UserProfile nProfile = new UserProfile(dataObj);
                activity.app.setProfile(nProfile);
                activity.refreshSettings();
            }
        } catch (JSONException e) {
            // A malformed body or a missing status or data key is only printed; the dialog has
            // already been dismissed above.
            e.printStackTrace();
        }
    }
	
}
