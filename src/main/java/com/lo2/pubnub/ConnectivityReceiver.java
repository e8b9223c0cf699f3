/*
 * Reacts to connectivity broadcasts for PubnubService. When the broadcast does not report lost
 * connectivity and the active network is connected, it zeroes the reconnect timestamp and requests
 * here-now for the partner's presence. It then resubscribes the message channels and broadcasts
 * ACTION_HISTORY.
 */
package com.lo2.pubnub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

class ConnectivityReceiver extends BroadcastReceiver {
	final PubnubService service;

	ConnectivityReceiver(PubnubService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("presence", "ConnectivityManager.CONNECTIVITY_ACTION received");
		// A missing extra counts as connectivity present, so the active network is then checked.
		boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

		if (!noConnectivity) {
			ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();

			// getActiveNetworkInfo returns null when no network is active, and then nothing is
			// done.
			if (networkInfo != null && networkInfo. isConnected()) {
				Log.v(PubnubService.TAG, "Recovered connection. Re-subscribing to channels...");
				PubnubService.reconnectTimestamp = 0;
				service.requestHereNow();
				service.subscribeChannels();

				// fetch message history
				service.sendBroadcast(new Intent(PubnubService.ACTION_HISTORY));
			}
		}
	}
}
