/*
 * The stand-in of Google Play's In-app Billing service (IInAppBillingService, API version 3),
 * which stands for the Play Store and is not part of the real library. It answers unpaid: no
 * product is owned (getPurchases lists none), none has details, and getBuyIntent answers
 * BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE (4). Only a test's own call changes that:
 * sellForTest(context, sku, price) puts one product on sale, so its details are listed and
 * getBuyIntent answers OK with a BUY_INTENT whose PendingIntent holds the purchase's result data
 * (RESPONSE_CODE 0, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE ""), which the test hands back as
 * the activity result; from then on the product is owned. resetForTest() goes back to unpaid.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class StandInBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static StandInBillingService instance;

    /** Products on sale (sku to price), only ever set by tests. */
    private static final Map<String, String> onSale = new LinkedHashMap<String, String>();
    /** Products bought (sku to purchase data). */
    private static final Map<String, String> owned = new LinkedHashMap<String, String>();
    private static Context context;

    private StandInBillingService() {
    }

    static synchronized StandInBillingService get() {
        if (instance == null) {
            instance = new StandInBillingService();
        }
        return instance;
    }

    /** For tests only: puts the product on sale at the price, so a purchase of it goes through. */
    public static synchronized void sellForTest(Context appContext, String sku, String price) {
        context = appContext.getApplicationContext();
        onSale.put(sku, price);
    }

    /** For tests only: back to unpaid, nothing on sale and nothing owned. */
    public static synchronized void resetForTest() {
        onSale.clear();
        owned.clear();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        synchronized (StandInBillingService.class) {
            for (String sku : skus != null ? skus : new ArrayList<String>()) {
                if (onSale.containsKey(sku)) {
                    try {
                        details.add(new JSONObject().put("productId", sku).put("type", type)
                                .put("price", onSale.get(sku)).put("title", sku).put("description", "")
                                .toString());
                    } catch (JSONException e) {
                        answer.putInt("RESPONSE_CODE", RESULT_ERROR);
                        return answer;
                    }
                }
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        synchronized (StandInBillingService.class) {
            if (owned.containsKey(sku)) {
                answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return answer;
            }
            if (!onSale.containsKey(sku)) {
                answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return answer;
            }
            String purchaseData;
            try {
                purchaseData = new JSONObject().put("orderId", "standin." + UUID.randomUUID())
                        .put("packageName", packageName).put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload)
                        .put("purchaseToken", "standin-token:" + UUID.randomUUID()).toString();
            } catch (JSONException e) {
                answer.putInt("RESPONSE_CODE", RESULT_ERROR);
                return answer;
            }
            owned.put(sku, purchaseData);
            Intent result = new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", "");
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), result,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> purchases = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (StandInBillingService.class) {
            for (Map.Entry<String, String> purchase : owned.entrySet()) {
                skus.add(purchase.getKey());
                purchases.add(purchase.getValue());
                signatures.add("");
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }
}
