/*
 * Stops the typing-dots animation, rewinds it to frame 0 and hides the indicator. Its drawable
 * must be an AnimationDrawable.
 */
package com.lo2.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;

class StopTypingAnimationRunnable implements Runnable {
	
	 final MessengerFragment fragment;
	
	 StopTypingAnimationRunnable(MessengerFragment f) {
		 fragment = f;
	 }

	 @Override
     public void run() {
         Log.d(MessengerFragment.TAG, "typing notif dots animation stopped");

         ((AnimationDrawable)fragment.typingNotification.getDrawable()).stop();
         ((AnimationDrawable)fragment.typingNotification.getDrawable()).selectDrawable(0);
         // INVISIBLE rather than GONE keeps the indicator's layout space, so the views around it
         // do not shift.
         fragment.typingNotification.setVisibility(View.INVISIBLE);
     }
}
