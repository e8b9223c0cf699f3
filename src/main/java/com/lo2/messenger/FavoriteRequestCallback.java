/*
 * Handles the HTTP response to a favorite update started by FavoriteGestureListener, reading and
 * writing that listener's heart icon, message and owning adapter. onStart applies the new state
 * before any reply arrives, and onFailure reverts it. onSuccess publishes a FAVORITE notification
 * by broadcasting to PubnubService.
 */
package com.lo2.messenger;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.lo2.helpers.MessageCodec;
import com.lo2.message.MessageType;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

class FavoriteRequestCallback extends com.loopj.android.http.AsyncHttpResponseHandler {

	final FavoriteGestureListener parentListener;
	final SharedPreferences prefs;
	
	FavoriteRequestCallback(FavoriteGestureListener favoriteListener, SharedPreferences prefs) {
		this.parentListener = favoriteListener;
		this.prefs = prefs;
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // Show the new favorite state.
        parentListener.heartIcon.setImageResource(parentListener.favorite ? R.drawable.favorite_message_heart_on : R.drawable.favorite_message_heart_off);
        // The message's read flag takes the favorite value. The message is then saved to the
        // store, and both the list and the host list are refreshed.
        parentListener.message.setRead(parentListener.favorite);
        parentListener.owner.store.addMessage(parentListener.message);

        parentListener.owner.notifyDataSetChanged();

        parentListener.owner.refreshHostList();

    }

    @Override
	public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {

        // The body can be null, so it is logged only when present.
        if (arg2 != null) {
            Log.e(MessengerAdapter.TAG, new String(arg2));
        }

        // Notify of error.
        Toast.makeText(parentListener.owner.activity, parentListener.owner.activity.getString(R.string.error_connection), Toast.LENGTH_SHORT).show();

        // Revert heartIcon.
        parentListener.heartIcon.setImageResource(parentListener.favorite ? R.drawable.favorite_message_heart_off : R.drawable.favorite_message_heart_on);
        // Stores the inverse of what onStart stored and saves the message again, so the store
        // matches the reverted icon.
        parentListener.message.setRead(!parentListener.favorite);
        parentListener.owner.store.addMessage(parentListener.message);

        parentListener.owner.notifyDataSetChanged();

        parentListener.owner.refreshHostList();
    }

    @Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

        if (responseBody != null) {
            Log.d(MessengerAdapter.TAG, new String(responseBody));
        }

        // Builds the notification payload from the userUUID preference (empty if missing), the
        // message fields and the favorite flag.
        String jsonBody = MessageCodec.buildFavoriteMessage(
                this.prefs.getString("userUUID", ""),
                this.parentListener.message.getSenderJid(),
                this.parentListener.message.getTimestamp(),
                this.parentListener.message.getUuid(),
                this.parentListener.message.getAttachmentUrl(),
                this.parentListener.favorite,
                this.parentListener.message.hasSenderId(),
                this.parentListener.message.getAttachmentCount()
        );

        // Sent as an ACTION_PUBLISH broadcast, with the payload, the notification channel and the
        // payload type as extras. This channel differs from the messaging channel used for the API
        // call.
        parentListener.owner.activity.sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH)
                .putExtra("jsonBody", jsonBody)
                .putExtra("publishChannel", PubnubChannel.NOTIF_CHANNEL.channelName)
                .putExtra("payloadType", MessageType.FAVORITE.name()));
	}
}
