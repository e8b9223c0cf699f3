/*
 * Handles events from PubnubService's presence subscription. Presence messages about the partner's
 * UUID become broadcasts. Join sends partner online and resets the badge count, while leave and
 * timeout send partner offline. Other actions and other users' events are ignored. The connection
 * callbacks track whether the PubNub link is up.
 */
package com.lo2.pubnub;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pubnub.api.PubnubError;
import com.lo2.base.BaseActivity;
import com.lo2.helpers.MessageCodec;

import org.json.JSONObject;

class PresenceCallback extends com.pubnub.api.Callback {
	final PubnubService service;

	PresenceCallback(PubnubService service) {
		this.service = service;
	}

	@Override
	public void successCallback(String channel, Object message) {
		Log.d("presence", "SUCCESS on channel:" + channel + " : " + message.getClass() + " : "+ message.toString());
		SharedPreferences prefs = service.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
		String partnerUUID = prefs.getString("partnerUUID", "");

		JSONObject json = (JSONObject) message;
		// optString returns an empty string when uuid is absent instead of throwing.
		String uuid = json.optString("uuid");

		if (partnerUUID.equals(uuid)) {
			// A missing action also becomes an empty string, which matches no branch below.
			String action = json.optString("action");
			if (action.equals("join")) {
				service.sendBroadcast(new Intent(BaseActivity.setPartnerOnlineAction));
				// reset badge count when user is online
				MessageCodec.resetBadgeCount();
			} else if (action.equals("leave")) {
				service.sendBroadcast(new Intent(BaseActivity.setPartnerOfflineAction));
			} else if (action.equals("timeout")) {
				service.sendBroadcast(new Intent(BaseActivity.setPartnerOfflineAction));
			}
		}
	}

	@Override
	public void connectCallback(String channel, Object message) {
		Log.d("presence", "CONNECT on channel:" + channel + " : " + message.getClass() + " : "+ message.toString());
		// Connect and reconnect set the connected flag. Disconnect and the error overload clear it.
		service.pubnubConnected = true;
	}

	@Override
	public void disconnectCallback(String channel, Object message) {
		Log.d("presence", "DISCONNECT on channel:" + channel + " : " + message.getClass() + " : "+ message.toString());
		// pubnubConnected is static, so this write is what StubPubnubClient.isConnected reads.
		service.pubnubConnected = false;
	}

	@Override
	public void reconnectCallback(String channel, Object message) {
		Log.d("presence", "RECONNECT on channel:" + channel + " : " + message.getClass() + " : "+ message.toString());
		service.pubnubConnected = true;
	}

	@Override
	public void errorCallback(String channel, PubnubError error) {
		Log.d("presence", "ERROR on channel " + channel + " : " + error.toString());
		service.pubnubConnected = false;
	}
}
