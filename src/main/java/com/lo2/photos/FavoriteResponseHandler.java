/*
 * Applies a favorite or unfavorite change to a photo message before the server answers, then
 * reconciles it with the answer. When the request starts, the star icon, the message's read flag
 * and the local chat database all take the requested state, and the home list is refreshed. On
 * failure, all three take the opposite state and a connection error toast is shown. On success, a
 * favorite message is built and a broadcast asks for it to be published on the notification
 * channel. The read flag holds the favorite state: it is true after a favorite and false after an
 * unfavorite.
 */
package com.lo2.photos;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lo2.database.ChatDatabase;
import com.lo2.e.message.ChatMessage;
import com.lo2.helpers.MessageCodec;
import com.lo2.message.MessageType;
import com.lo2.messenger.R;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

/**
 * Handles the response to a favorite or unfavorite request for a photo.
 */
class FavoriteResponseHandler extends AsyncHttpResponseHandler {

    /**
     * This is the requested state, true for favorite and false for unfavorite; every callback
     * derives the icon and the read flag from it.
     */
    final boolean isFavorite;
    final ImageView favoriteView;
    final ChatDatabase favoriteStore;
    final ChatMessage photo;
    final ImageDetailActivity activity;
    final SharedPreferences preferences;

    FavoriteResponseHandler(ImageDetailActivity activity, ImageView favoriteView, boolean isFavorite,
                            ChatMessage photo, ChatDatabase favoriteStore, SharedPreferences preferences) {
        this.activity       = activity;
        this.favoriteView   = favoriteView;
        this.isFavorite     = isFavorite;
        this.photo          = photo;
        this.favoriteStore  = favoriteStore;
        this.preferences    = preferences;
    }

    @Override
    public void onStart() {
        super.onStart();
        favoriteView.setImageResource(isFavorite ? R.drawable.photo_favorite_on : R.drawable.photo_favorite_off);
        photo.setRead(isFavorite);
        // The message is written back at once, so the stored copy matches the icon while the
        // request is in flight.
        favoriteStore.addMessage(photo);
        activity.notifyHomeAdapter();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
        if (binaryData != null) {
            Log.e(ImageDetailActivity.TAG, new String(binaryData));
        }
        Toast.makeText(activity, activity.getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
        // Failure sets the opposite of the requested state. For a toggle from the menu, that
        // restores the state from before the request.
        favoriteView.setImageResource(isFavorite ? R.drawable.photo_favorite_off : R.drawable.photo_favorite_on);
        photo.setRead(!isFavorite);
        favoriteStore.addMessage(photo);
        activity.notifyHomeAdapter();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
        if (binaryData != null) {
            Log.e(ImageDetailActivity.TAG, new String(binaryData));
        }
        // The payload carries the userUUID preference (empty when unset), the photo's sender,
        // timestamp and uuid, the requested state, whether a sender id exists and the attachment
        // count.
        String jsonBody = MessageCodec.buildFavoriteMessage(preferences.getString("userUUID", ""), photo.getSenderJid(),
                photo.getTimestamp(), photo.getUuid(), "", isFavorite, photo.hasSenderId(), photo.getAttachmentCount());

        // Publishing is requested by a broadcast with action PubnubService.ACTION_PUBLISH,
        // carrying the JSON body, the notification channel name and the FAVORITE payload type as
        // extras.
        activity.sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH)
                .putExtra("jsonBody", jsonBody)
                .putExtra("publishChannel", PubnubChannel.NOTIF_CHANNEL.channelName)
                .putExtra("payloadType", MessageType.FAVORITE.name()));

    }

}
