/*
 * Refreshes the fragment's message adapter with no null check, so messageAdapter must be set.
 */
package com.lo2.fragments;

class ReloadMessagesRunnable implements Runnable {
	
    final MessengerFragment fragment;

    ReloadMessagesRunnable(MessengerFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        fragment.messageAdapter.refresh();
    }
}
