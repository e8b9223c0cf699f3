/*
 * Plays the spank sound if it is loaded, not already playing and in-app sounds are on, then
 * refreshes the message adapter if there is one.
 */
package com.lo2.fragments;

import com.lo2.identity.TwyxtPrefs;

class PlayAndReloadMessagesRunnable implements Runnable {
	
	final MessengerFragment fragment;
	
	PlayAndReloadMessagesRunnable(MessengerFragment f) {
		fragment = f;
	}
	
	@Override
	public void run() {
		if (fragment.spankSound!=null && !fragment.spankSound.isPlaying() && TwyxtPrefs.isInAppSoundsEnabled(fragment.appContext)) {
			fragment.spankSound.start();
		}
		if (fragment.messageAdapter!=null) {
			fragment.messageAdapter.refresh();
		}
	}
}
