/*
 * Runs on the home activity's UI thread after UiPollThread posts it, and asks that activity to
 * update its no-internet bar.
 */
package com.lo2.pubnub;

import android.util.Log;

class NoInternetBarRunnable implements Runnable {
	final UiPollThread poller;
	
	NoInternetBarRunnable(UiPollThread poller) {
		this.poller = poller;
	}

	@Override
	public void run() {
		Log.d(ConnectionManagerService.TAG, "lo2.getHomeActivity().updateNoInternetBar()");
		// Checked again because the runnable runs later than the poll that posted it.
		if(poller.lo2.getHomeActivity() != null) {
			poller.lo2.getHomeActivity().updateNoInternetBar();
		}
	}
}
