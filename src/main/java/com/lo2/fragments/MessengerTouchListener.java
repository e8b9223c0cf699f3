/*
 * On each touch-down, hides stickers and updates the navigation mode; returning false leaves the
 * event unconsumed, so the touched view still handles it.
 */
package com.lo2.fragments;

import android.view.MotionEvent;
import android.view.View;

class MessengerTouchListener implements View.OnTouchListener{
	
	final MessengerFragment fragment;
	
	MessengerTouchListener(MessengerFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			fragment.hideStickers();
			fragment.updateNavigationMode();
		}
		return false;
	}
}
