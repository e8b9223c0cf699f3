/*
 * Detects a double tap on a chat message and sends a FAVORITE or UNFAVORITE update for it through
 * TwyxtApi. The response goes to a FavoriteRequestCallback, which reads this listener's fields to
 * update the heart icon, the message and the adapter. The favorite flag is worked out once, when
 * the listener is built.
 */
package com.lo2.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lo2.e.message.ChatMessage;
import com.lo2.network.TwyxtApi;
import com.lo2.pubnub.PubnubChannel;

/**
 * Toggles the favorite state of a message on double tap.
 */
class FavoriteGestureListener extends GestureDetector.SimpleOnGestureListener {

	ImageView heartIcon;
	ChatMessage message;
	boolean favorite;
	final MessengerAdapter owner;

	
	public FavoriteGestureListener (MessengerAdapter owner, ChatMessage message, ImageView heartIcon) {
		this.owner = owner;
        this.heartIcon = heartIcon;
        // Computed once as the negation of isRead and never changed afterwards. An unread message
        // therefore always sends FAVORITE, however many times it is tapped.
        this.favorite = !message.isRead();
        this.message = message;       		
	}
	
	@Override
	public boolean onDown (MotionEvent event) {
	   // Returning true from onDown keeps the detector receiving the gesture, which double-tap
	   // detection needs.
	   return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		Log.v(MessengerAdapter.TAG, "onDoubleTap");
		toggleFavorite();
        return true;
	}

    /**
     * Sends the new favorite state of the message to the server.
     */
    public void toggleFavorite() {

        SharedPreferences prefs = owner.activity.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);

		// The stored access_token is sent as the senderUuid argument. It is an empty string when
		// the preference is absent.
		String senderUuid = prefs.getString("access_token", "");

		String action = favorite ? "FAVORITE" : "UNFAVORITE";

		long timestamp = message.getTimestamp();
		
		String uuid = message.getUuid();

		// Send the favorite state to the server.
		TwyxtApi.updateArchivedMessage(action, 
									   PubnubChannel.MESSAGING_CHANNEL.channelName, 
									   message.getSenderJid(), 
									   timestamp, 
									   uuid, 
									   senderUuid, 
									   new FavoriteRequestCallback (this, prefs));
		
	}

}
