package com.lo2.billing;

/**
 * Outcome of an in-app purchase started through the store.
 */
public interface BillingPurchaseListener {

    /**
     * The product is bought (or was owned already).
     *
     * @param price the price the store showed, or null when it is not known
     */
    void onPurchased(String productId, String price);

    /**
     * The purchase did not go through: cancelled, refused or the store is unavailable.
     *
     * @param responseCode the store's response code (BillingHelper.RESULT_*)
     */
    void onPurchaseFailed(String productId, int responseCode);
}
