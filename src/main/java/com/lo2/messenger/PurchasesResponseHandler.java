package com.lo2.messenger;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lo2.identity.TwyxtPrefs;

import cz.msebera.android.httpclient.Header;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the purchase list the server holds for the couple, after the partner bought a sticker
 * pack, and reloads the sticker grids so the pack opens here too.
 */
class PurchasesResponseHandler extends JsonHttpResponseHandler {

    final HomeActivity activity;
    final String productId;

    PurchasesResponseHandler(HomeActivity activity, String productId) {
        this.activity = activity;
        this.productId = productId;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        JSONArray active = data == null ? null : data.optJSONArray("active");
        // Like the purchases stored at login: only an "active" list replaces the stored one.
        if (active != null) {
            Set<String> purchases = new HashSet<>();
            for (int i = 0; i < active.length(); i++) {
                String purchase = active.optString(i);
                if (!purchase.equals("")) {
                    purchases.add(purchase);
                }
            }
            TwyxtPrefs.setPurchases(activity, purchases);
            Log.d(HomeActivity.logTag2, "purchases after " + productId + ": " + purchases);
            if (activity.messengerFragment != null) {
                activity.messengerFragment.refreshStickers();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.e(HomeActivity.logTag2, "retrievePurchases failed for " + productId, throwable);
    }
}
