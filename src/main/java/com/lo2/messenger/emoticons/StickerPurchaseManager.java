/*
 * Binding starts in the constructor, and onServiceConnected then fills the price map. purchase
 * needs that connection: it records pendingPackId and opens the store screen. The host must
 * forward its activity results to onActivityResult2, which clears pendingPackId and reports the
 * outcome. Every path of purchase and onActivityResult2 ends in one call on the listener, either
 * onPurchased with the cached price (null when the price is not known) or onPurchaseFailed with a
 * store response code.
 */
package com.lo2.messenger.emoticons;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.lo2.billing.BillingHelper;
import com.lo2.billing.BillingPurchaseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buys sticker packs through Google Play In-app Billing (API version 3): binds the store's billing
 * service, reads the packs' prices, starts the store's purchase screen and reads its result, which
 * comes back through the host's onActivityResult as onActivityResult2.
 */
class StickerPurchaseManager implements ServiceConnection {

    /**
     * Request code given to startIntentSenderForResult and matched in onActivityResult2, so
     * results of the host's other screens are left alone.
     */
    static final int PURCHASE_REQUEST = 10001;

    final Activity activity;
    final String userUuid;
    final String[] packIds;
    final BillingPurchaseListener listener;
    /**
     * Null until the connection arrives and again after a disconnect; purchase then reports
     * RESULT_BILLING_UNAVAILABLE without calling the store.
     */
    private IInAppBillingService service;
    /** Prices the store shows, by product id. */
    private final Map<String, String> prices = new HashMap<String, String>();
    /**
     * Only one pack is tracked: a second purchase started before the first result arrives
     * overwrites it.
     */
    private String pendingPackId;

    StickerPurchaseManager(Activity activity, String userUuid, String[] packIds, BillingPurchaseListener listener) {
        this.activity = activity;
        this.userUuid = userUuid;
        this.packIds = packIds;
        this.listener = listener;
        // The connection callbacks arrive later, so a purchase made right after construction still
        // finds service null.
        activity.getApplicationContext().bindService(BillingHelper.serviceIntent(), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IInAppBillingService.Stub.asInterface(binder);
        // Until this runs, prices is empty and prices.get gives null, which is then passed to
        // onPurchased as the price.
        loadPrices();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    private void loadPrices() {
        Bundle query = new Bundle();
        // The store takes the ids as an ArrayList under ITEM_ID_LIST; Arrays.asList alone does not
        // give that type, hence the copy.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(packIds)));
        try {
            Bundle details = service.getSkuDetails(BillingHelper.API_VERSION, activity.getPackageName(),
                    BillingHelper.ITEM_TYPE_INAPP, query);
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            // Only an OK response with a list fills the map; each entry is a JSON string holding
            // the productId and the price text the store shows.
            if (details.getInt("RESPONSE_CODE") == BillingHelper.RESULT_OK && list != null) {
                for (String item : list) {
                    // A JSONException on one entry ends the loop, so prices of earlier entries
                    // stay and later ones are lost.
                    JSONObject json = new JSONObject(item);
                    prices.put(json.optString("productId"), json.optString("price"));
                }
            }
        } catch (RemoteException | JSONException e) {
            Log.w(StickerPagerAdapter.logTag, "sticker prices not loaded", e);
        }
    }

    /**
     * Opens the store's purchase screen for the pack. A pack owned already counts as bought; any
     * other refusal is reported as failed.
     */
    void purchase(String packId) {
        if (service == null) {
            listener.onPurchaseFailed(packId, BillingHelper.RESULT_BILLING_UNAVAILABLE);
            return;
        }
        try {
            Bundle answer = service.getBuyIntent(BillingHelper.API_VERSION, activity.getPackageName(), packId,
                    BillingHelper.ITEM_TYPE_INAPP, userUuid);
            // A missing RESPONSE_CODE is read as RESULT_ERROR and falls to the failure branch.
            int code = answer.getInt("RESPONSE_CODE", BillingHelper.RESULT_ERROR);
            if (code == BillingHelper.RESULT_OK) {
                PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
                pendingPackId = packId;
                // The store's answer returns through the host's onActivityResult with
                // PURCHASE_REQUEST; the fill-in intent is empty and no flags are changed.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST, new Intent(), 0, 0, 0);
            } else if (code == BillingHelper.RESULT_ITEM_ALREADY_OWNED) {
                // An owned pack is reported as bought without opening the store screen, which lets
                // StickerPurchaseListener record it again.
                listener.onPurchased(packId, prices.get(packId));
            } else {
                listener.onPurchaseFailed(packId, code);
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // A failed remote call and a screen that cannot be launched are both reported as
            // RESULT_ERROR.
            Log.w(StickerPagerAdapter.logTag, "purchase of " + packId + " not started", e);
            listener.onPurchaseFailed(packId, BillingHelper.RESULT_ERROR);
        }
    }

    /**
     * The store's answer to the purchase screen. Other request codes are not the store's.
     */
    boolean onActivityResult2(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST) {
            return false;
        }
        // The id is taken and cleared first, so a later result cannot reuse it; it is null when no
        // purchase was pending.
        String packId = pendingPackId;
        pendingPackId = null;
        // No data intent counts as an error, while a data intent without RESPONSE_CODE counts as
        // OK, so success then rests on resultCode and the purchase data.
        int code = data == null ? BillingHelper.RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BillingHelper.RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode == Activity.RESULT_OK && code == BillingHelper.RESULT_OK && purchaseData != null) {
            try {
                JSONObject purchase = new JSONObject(purchaseData);
                // The product id in the store's purchase data wins; the pending id is only the
                // fallback.
                String productId = purchase.optString("productId", packId);
                listener.onPurchased(productId, prices.get(productId));
            } catch (JSONException e) {
                listener.onPurchaseFailed(packId, BillingHelper.RESULT_ERROR);
            }
        } else {
            // A cancelled screen becomes RESULT_USER_CANCELED, for which StickerPurchaseListener
            // shows no toast; otherwise the store's code is passed on.
            listener.onPurchaseFailed(packId, resultCode == Activity.RESULT_CANCELED
                    ? BillingHelper.RESULT_USER_CANCELED : code);
        }
        // True tells the host that this result was consumed here.
        return true;
    }
}
