/*
 * Refreshes the fragment's message adapter and does nothing when the adapter is null.
 */
package com.lo2.fragments;

class ReloadMessagesOnlyRunnable implements Runnable {
	final MessengerFragment fragment;
	
	ReloadMessagesOnlyRunnable(MessengerFragment f) {
		fragment = f;
	}
	
	@Override
	public void run() {
		if (fragment.messageAdapter!=null) {
			fragment.messageAdapter.refresh();
		}
	}
}
