package com.lo2.billing;

import android.app.Activity;
import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.lo2.messenger.R;
import com.lo2.messenger.emoticons.StickerPagerAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * The Google Play In-app Billing (API version 3) constants the app uses, and the purchase event
 * sent to analytics.
 */
public class BillingHelper {

    public static final int API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * The intent that binds Google Play's billing service.
     */
    public static Intent serviceIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    /**
     * Makes sure the analytics session that purchase events are logged to is set up.
     */
    public static void init(Activity activity) {
        FlurryAgent.init(activity.getApplicationContext(), activity.getString(R.string.flurryAPIKey));
    }

    public static void logPurchase(Activity activity, String packId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("PACK_ID", packId);
        params.put("PACK_NAME", StickerPagerAdapter.getPackName(packId));
        FlurryAgent.logEvent("STICKER_PURCHASE", params);
    }
}
