/*
 * Forwards every touch event on a message view to a GestureDetector driven by a
 * FavoriteGestureListener, so a double tap on that view toggles the message's favorite state.
 */
package com.lo2.messenger;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lo2.e.message.ChatMessage;

class GestureTouchListener implements View.OnTouchListener {

    GestureDetector gestureDetector;
    final MessengerAdapter owner;

    public GestureTouchListener(MessengerAdapter owner, ChatMessage message, ImageView heartIcon) {
        this.owner = owner;
        gestureDetector = new GestureDetector(owner.activity, new FavoriteGestureListener(owner, message, heartIcon));
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns the detector's result, which is true for events the favorite listener consumes,
        // including every onDown.
        return gestureDetector.onTouchEvent(motionEvent);
    }
}
