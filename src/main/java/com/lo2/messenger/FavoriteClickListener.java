package com.lo2.messenger;

import android.view.View;
import android.widget.ImageView;

import com.lo2.e.message.ChatMessage;

/**
 * The photo version of the double-tap favourite: a tap on the photo's toggle sends the new state.
 * The request and its reply are handled as for a text message; the redraw that follows shows the
 * photo's own favourite icon.
 */
class FavoriteClickListener extends FavoriteGestureListener implements View.OnClickListener {

    final String photoUrl;

    FavoriteClickListener(MessengerAdapter owner, String photoUrl, ChatMessage message, ImageView toggle) {
        super(owner, message, toggle);
        this.photoUrl = photoUrl;
    }

    @Override
    public void onClick(View v) {
        toggleFavorite();
    }
}
