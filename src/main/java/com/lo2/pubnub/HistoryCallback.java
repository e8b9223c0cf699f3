/*
 * Handles a history reply from the PubNub client. On success it parses the reply as a JSON array
 * and hands the array's first element, the message list, to the home screen if one is registered.
 * On error it logs and calls the service's updateMessengerOnline with -1.
 */
package com.lo2.pubnub;

import android.util.Log;

import com.pubnub.api.Callback;
import com.lo2.base.LifeOfTwo;
import com.lo2.messenger.HomeActivity;

import org.json.JSONArray;
import org.json.JSONException;

class HistoryCallback extends Callback {
    final PubnubService service;

    HistoryCallback(PubnubService service) {
    	super();
    	this.service = service;
    }

    @Override
    public void successCallback(String channel, Object message) {
        // the first item is the array of messages
        Log.v(PubnubService.TAG + "History2", message.toString());
        try {
            // A reply that is not a JSON array, or whose first element is not an array, ends in
            // the catch and is only printed.
            JSONArray payload = new JSONArray(message.toString());
            HomeActivity home = ((LifeOfTwo) service.getApplicationContext()).getHomeActivity();
            if (home != null)
                home.addMessages(payload.getJSONArray(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void errorCallback(String channel, Object jsonError) {
        Log.v(PubnubService.TAG, jsonError.toString());
        service.updateMessengerOnline(-1);
    }
}
