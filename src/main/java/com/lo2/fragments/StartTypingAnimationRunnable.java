/*
 * Starts the typing-dots animation and shows the indicator. The indicator's drawable must be an
 * AnimationDrawable, or the cast throws ClassCastException.
 */
package com.lo2.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;

class StartTypingAnimationRunnable implements Runnable {

	final MessengerFragment fragment;
	
	StartTypingAnimationRunnable(MessengerFragment f) {
		fragment = f;
	}
	
	@Override
    public void run() {
        Log.d(MessengerFragment.TAG, "typing notif dots animation started");

        ((AnimationDrawable)fragment.typingNotification.getDrawable()).start();
        fragment.typingNotification.setVisibility(View.VISIBLE);
    }
}
