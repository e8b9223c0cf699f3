package com.lo2.fragments;

import android.content.Intent;

import com.lo2.pubnub.PubnubService;

class SendBroadcastRunnable implements Runnable {
	
	final DelayedBroadcastTask task;

	SendBroadcastRunnable(DelayedBroadcastTask t) {
		task = t;
	}
	
	@Override
    public void run() {
    	// Checked again on the UI thread, because the fragment may have been detached after the
    	// timer posted this.
    	if (task.fragment.isAdded()) {
        	// Broadcast that the user is idle
            task.fragment.getActivity().sendBroadcast(new Intent(PubnubService.ACTION_SET_USER_IDLE));

            // Set the isResumed flag to false
            task.fragment.isResumed = false;
    	}
    }
}
