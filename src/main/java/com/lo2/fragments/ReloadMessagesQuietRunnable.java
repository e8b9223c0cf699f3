/*
 * Refreshes the fragment's message adapter when it exists; otherwise it does nothing.
 */
package com.lo2.fragments;

class ReloadMessagesQuietRunnable implements Runnable {
	
	final MessengerFragment fragment;
	
	ReloadMessagesQuietRunnable(MessengerFragment f) {
		fragment = f;
	}
	
	@Override
	public void run() {
		if (fragment.messageAdapter!=null) {
			fragment.messageAdapter.refresh();
		}
	}
}
