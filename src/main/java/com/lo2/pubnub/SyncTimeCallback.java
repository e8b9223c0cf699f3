/*
 * Turns PubNub's time reply into PubnubService.serverTimeOffset.
 */
package com.lo2.pubnub;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

class SyncTimeCallback extends com.pubnub.api.Callback {
	final PubnubService service;

	SyncTimeCallback(PubnubService service) {
		this.service = service;
	}

	@Override
	public void successCallback(String channel, Object message) {
		Log.v(PubnubService.TAG, "from synctime: " + message.toString());
		try {
			// The reply is parsed from its string form, and element 0 is the timetoken. A reply
			// that is not an array is logged and leaves the offset unchanged.
			JSONArray messageArray = new JSONArray(message.toString());
			long serverTime = messageArray.getLong(0);
			// Milliseconds × 10000 gives 100-ns ticks. For example, a server value of
			// 1,000,050,000 against 100,000 local ms gives an offset of 50,000 ticks, which is 5
			// ms.
			service.serverTimeOffset = serverTime - (System.currentTimeMillis() * 10000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
