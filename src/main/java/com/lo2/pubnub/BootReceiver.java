/*
 * Starts PubnubService whenever this receiver gets any broadcast, logging before and after. It
 * does not look at the intent's action.
 */
package com.lo2.pubnub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(PubnubService.TAG, "PubNub BootReceiver Starting");

		// Start the Pubnub service
		Intent serviceIntent = new Intent(context, PubnubService.class);
		context.startService(serviceIntent);

		Log.i(PubnubService.TAG, "PubNub BootReceiver Started");
	}
}
