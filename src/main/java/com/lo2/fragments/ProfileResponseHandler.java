/*
 * Replaces the app's profile with one built from the response's data object. If the partner went
 * from unconfirmed to confirmed, it logs out and goes to the login screen. It then tells the
 * message adapter the data changed.
 */
package com.lo2.fragments;

import cz.msebera.android.httpclient.Header;

import com.lo2.profile.UserProfile;
import com.lo2.helpers.WindowUtils;

import org.json.JSONObject;

class ProfileResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {

    final MessengerFragment fragment;

    ProfileResponseHandler(MessengerFragment f) {
        fragment = f;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
        // Read before setProfile replaces the profile, so the old and new confirmation states can
        // be compared.
        boolean partnerWasConfirmed = fragment.appContext.getProfile().isPartnerConfirmed();

        JSONObject response = json.optJSONObject("data");
        UserProfile prof = new UserProfile(response);

        fragment.appContext.setProfile(prof);

        // The partner has just been confirmed
        if (!partnerWasConfirmed && prof.isPartnerConfirmed()) {
            WindowUtils.logoutAndGoToLogin(fragment.getActivity());
        }

        fragment.getMessageAdapter().notifyDataSetChanged();

        // Passes the data object, not the full body, to the parent handler.
        super.onSuccess(statusCode, headers, response);
    }
}
