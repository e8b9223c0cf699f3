/*
 * Handles the here-now reply for the presence channel. It looks for the partner's UUID, read from
 * the "Twyxt" preferences, in the reply's uuids array. On a match it broadcasts partner online and
 * resets the badge count. If no entry matches, it broadcasts partner offline.
 */
package com.lo2.pubnub;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lo2.base.BaseActivity;
import com.lo2.helpers.MessageCodec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HereNowCallback extends com.pubnub.api.Callback {
	final PubnubService service;

	HereNowCallback(PubnubService service) {
		this.service = service;
	}

	@Override
	public void successCallback(String channel, Object message) {
		Log.v("presenceHN", message.toString());
		SharedPreferences prefs = service.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
		String partnerUUID = prefs.getString("partnerUUID", "");

		try {
			JSONObject json = (JSONObject) message;
			// getJSONArray throws when uuids is missing, and the outer catch then logs it, so
			// neither online nor offline is broadcast.
			JSONArray uuids = json.getJSONArray("uuids");

			boolean found = false;
			for (int i = 0; i < uuids.length(); i++) {
				// A malformed entry is logged and skipped, so the rest of the list is still
				// searched.
				try {
					String uuid = uuids.getJSONObject(i).getString("uuid");
					if (partnerUUID.equals(uuid)) {
						service.sendBroadcast(new Intent(BaseActivity.setPartnerOnlineAction));

						// reset badge count when user is online
						MessageCodec.resetBadgeCount();
						found = true;
						// Stops at the first match, so the online broadcast and the badge reset
						// happen once per reply.
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Also runs for an empty uuids array.
			if (!found) {
				service.sendBroadcast(new Intent(BaseActivity.setPartnerOfflineAction));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
