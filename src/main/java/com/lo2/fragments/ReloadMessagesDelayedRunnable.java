/*
 * Refreshes the fragment's message adapter with no null check, so the adapter must already exist.
 */
package com.lo2.fragments;

class ReloadMessagesDelayedRunnable implements Runnable {
	
    final MessengerFragment fragment;

    ReloadMessagesDelayedRunnable(MessengerFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        fragment.messageAdapter.refresh();
    }
}
