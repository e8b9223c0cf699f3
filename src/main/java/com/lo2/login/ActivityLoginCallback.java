/*
 * Handles the JSON reply of a purchases request made during login: it reads every string in
 * data.active, drops empty entries, stores the set through TwyxtPrefs against the login activity,
 * and then passes the response to the parent handler.
 */
package com.lo2.login;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lo2.identity.TwyxtPrefs;

import cz.msebera.android.httpclient.Header;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class ActivityLoginCallback extends JsonHttpResponseHandler {

    final MessengerLoginCallback loginActivity;

    ActivityLoginCallback(MessengerLoginCallback messengerLoginCallback) {
        loginActivity = messengerLoginCallback;
    }

    @Override
    public void onSuccess(int i, Header[] headers, JSONObject jsonobject) {
        String purchase;
        if (jsonobject.optJSONObject("data") != null) {
            JSONArray partchases = jsonobject.optJSONObject("data").optJSONArray("active");
            if (partchases != null) {
                // A set, so a product listed twice is stored once.
                Set<String> purchases = new HashSet<>();
                for (int index = 0; index < partchases.length(); index++) {
                    purchase = partchases.optString(index);
                    if (!purchase.equals("")) {
                        purchases.add(purchase);
                    }
                }
                TwyxtPrefs.setPurchases(loginActivity.activity, purchases);
            }
            // The parent handler is reached only when a data object is present; a reply without
            // one gets no further handling.
            super.onSuccess(i, headers, jsonobject);
        }
    }

}
