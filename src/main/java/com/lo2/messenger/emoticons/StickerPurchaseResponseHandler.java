/*
 * Runs when the backend has recorded a sticker purchase. It replaces the stored purchases with the
 * server's "active" list and then publishes a purchase notice to the partner on the notification
 * channel. It relies on StickerPagerAdapter's static activity and lastPackId, which must be set
 * before the reply arrives.
 */
package com.lo2.messenger.emoticons;

import android.content.Intent;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

import cz.msebera.android.httpclient.Header;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server has recorded a sticker purchase: its list of the couple's purchases is stored, and
 * the partner is told, so the pack opens on the partner's phone too.
 */
class StickerPurchaseResponseHandler extends JsonHttpResponseHandler {

    final StickerPagerAdapter pagerAdapter;

    StickerPurchaseResponseHandler(StickerPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Both opt calls give null when the field is missing, and then the stored purchases are
        // left as they were.
        JSONObject data = response.optJSONObject("data");
        JSONArray active = data == null ? null : data.optJSONArray("active");
        if (active != null) {
            Set<String> purchases = new HashSet<String>();
            for (int i = 0; i < active.length(); i++) {
                // optString gives "" for null or missing items; those are skipped so that no empty
                // pack id is stored.
                if (!active.optString(i).equals("")) {
                    purchases.add(active.optString(i));
                }
            }
            // StickerAdapter reads this set back through getPurchases in loadPurchasedPackages.
            TwyxtPrefs.setPurchases(StickerPagerAdapter.activity, purchases);
        }

        // Set by StickerItemClickListener when the purchase began; the notice is sent even when no
        // "active" list came back.
        String productId = StickerPagerAdapter.lastPackId;
        String jsonBody = MessageCodec.buildPurchaseMessage(productId, TwyxtPrefs.getUserUuid(StickerPagerAdapter.activity));
        StickerPagerAdapter.activity.sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH)
                .putExtra("jsonBody", jsonBody)
                .putExtra("payloadType", FeedItemType.PURCHASE.name())
                .putExtra("publishChannel", PubnubChannel.NOTIF_CHANNEL.channelName));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.w(StickerPagerAdapter.logTag, "purchase not recorded: " + statusCode, throwable);
    }
}
