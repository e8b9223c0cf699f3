/*
 * Plays the kiss sound if it is loaded, idle and in-app sounds are enabled, then refreshes the
 * message adapter if it is set.
 */
package com.lo2.fragments;

import com.lo2.identity.TwyxtPrefs;

class PlayReloadMessagesRunnable implements Runnable {
	
	final MessengerFragment fragment;
	
	PlayReloadMessagesRunnable(MessengerFragment f) {
		fragment = f;
	}
	
	@Override
	public void run() {
		if (fragment.kissSound!=null && !fragment.kissSound.isPlaying() && TwyxtPrefs.isInAppSoundsEnabled(fragment.appContext)) {
			fragment.kissSound.start();
		}
		if (fragment.messageAdapter!=null) {
			fragment.messageAdapter.refresh();
		}
	}
}
