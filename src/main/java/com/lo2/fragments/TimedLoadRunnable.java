/*
 * Clears the fragment's historyRequested flag and refreshes the message adapter on the UI thread,
 * passing NO_ID when showAll is set and ZERO_ID otherwise.
 */
package com.lo2.fragments;

import android.util.Log;

import com.lo2.messenger.MessengerAdapter;
import com.lo2.pubnub.PubnubService;

class TimedLoadRunnable implements Runnable {
    final MessengerFragment fragment;
    final boolean showAll;

    TimedLoadRunnable(MessengerFragment fragment, boolean showAll) {
        this.fragment = fragment;
        this.showAll = showAll;
    }

    @Override
    public void run() {
        // Each timelog entry logs the milliseconds since lastTimelogTime and then resets it to
        // now, so consecutive entries give the time each step took.
        Log.v("timelog", "8-" + (System.currentTimeMillis() - PubnubService.lastTimelogTime));
        PubnubService.lastTimelogTime = System.currentTimeMillis();
        fragment.historyRequested = false;
        // A null adapter skips the refresh, but historyRequested is still cleared.
        if (fragment.messageAdapter != null) {
            if (showAll) {
                fragment.messageAdapter.refreshOnUiThread(MessengerAdapter.NO_ID);
            } else {
                fragment.messageAdapter.refreshOnUiThread(MessengerAdapter.ZERO_ID);
            }
        }
        Log.v("timelog", "9-" + (System.currentTimeMillis() - PubnubService.lastTimelogTime));
        PubnubService.lastTimelogTime = System.currentTimeMillis();
    }
}
