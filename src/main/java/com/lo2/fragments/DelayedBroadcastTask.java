/*
 * Timer task that hands SendBroadcastRunnable to the UI thread once two seconds have been counted
 * and the fragment is added. It then cancels itself.
 */
package com.lo2.fragments;

import java.util.TimerTask;

class DelayedBroadcastTask extends TimerTask {

	long elapsedMillis = 0L;
	final MessengerFragment fragment;
	
	DelayedBroadcastTask(MessengerFragment f) {
		fragment = f;
	}
	
    @Override
    public void run() {
        elapsedMillis += 1000L;

        // Each run adds 1000 ms whatever the real period is. While the fragment is detached, the
        // task stays scheduled and checks again on later runs.
        if (elapsedMillis >= 2000) {
        	if (fragment.isAdded()) {
                fragment.getActivity().runOnUiThread(new SendBroadcastRunnable(this));

                cancel();
        	}
        }
    }
}
