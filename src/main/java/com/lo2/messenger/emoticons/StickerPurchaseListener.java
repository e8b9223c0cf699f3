package com.lo2.messenger.emoticons;

import android.util.Log;

import com.lo2.billing.BillingHelper;
import com.lo2.billing.BillingPurchaseListener;
import com.lo2.messenger.R;

/**
 * Store results for the sticker packs: a bought pack is recorded and opened in its grid.
 */
class StickerPurchaseListener implements BillingPurchaseListener {

    final StickerPagerAdapter pagerAdapter;

    StickerPurchaseListener(StickerPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public void onPurchased(String productId, String price) {
        Log.d(StickerPagerAdapter.logTag, "purchased " + productId + " for " + price);
        // The grid whose sticker was tapped, set by StickerItemClickListener with the purchase.
        pagerAdapter.purchaseStickerPack(productId, StickerPagerAdapter.currentAdapter, price);
    }

    @Override
    public void onPurchaseFailed(String productId, int responseCode) {
        Log.d(StickerPagerAdapter.logTag, "purchase of " + productId + " failed: " + responseCode);
        if (responseCode != BillingHelper.RESULT_USER_CANCELED) {
            pagerAdapter.showToast(StickerPagerAdapter.activity.getString(R.string.sticker_purchase_failed,
                    StickerPagerAdapter.getPackName(productId)));
        }
    }
}
