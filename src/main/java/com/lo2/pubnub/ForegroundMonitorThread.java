/*
 * Polls once a second until the login splash is visible, starting a UiPollThread alongside. Each
 * pass uses LifeOfTwo.isDebugMode() as the foreground test. When true, it marks the app
 * foreground, broadcasts set-online if presence is off, and resets the background clock. Otherwise
 * it marks background and broadcasts set-offline when both flags allow. After more than 180
 * seconds in background it sets passcodeRequired. All of this state sits in static fields of
 * ConnectionManagerService.
 */
package com.lo2.pubnub;

import android.content.Intent;
import android.util.Log;

import com.lo2.base.LifeOfTwo;
import com.lo2.login.LoginActivity;

public class ForegroundMonitorThread extends Thread{
    /**
     * System.nanoTime() at the start of the current background stretch, or 0 when none is being
     * timed.
     */
    private long backgroundSince = 0;
	final ConnectionManagerService service;
	
	public ForegroundMonitorThread(ConnectionManagerService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		Log.d(ConnectionManagerService.TAG, "Starting thread...");
		UiPollThread thread = new UiPollThread(this);
		thread.start();

		// Checked once per pass. Once the splash shows, the loop ends and the thread finishes.
		// ConnectionManagerService starts a new one on its next start.
		while(!LoginActivity.getSplashVisible()) {
			Log.d(ConnectionManagerService.TAG, "Checking if app is on background...");
			try {
                long timestamp;
				if (LifeOfTwo.isDebugMode()) {
                    ConnectionManagerService.inForeground = true;
					if (!ConnectionManagerService.presenceEnabled) {
						Log.d(ConnectionManagerService.TAG, "setOnline");
						service.sendBroadcast(new Intent(PubnubService.ACTION_SET_USER_ONLINE));
					}
					Log.d(ConnectionManagerService.TAG, "App is on foreground");
                    backgroundSince = 0;
				} else {
                    ConnectionManagerService.inForeground = false;
                    if (ConnectionManagerService.offlineOnBackground && ConnectionManagerService.presenceEnabled) {
						Log.d(ConnectionManagerService.TAG, "setOffline");
						// Waits 300 ms and then rechecks all three conditions, so a return to
						// foreground or a flag change in between cancels the offline broadcast.
						Thread.sleep(300);
						if (!LifeOfTwo.isDebugMode() && ConnectionManagerService.offlineOnBackground && ConnectionManagerService.presenceEnabled) {
							service.sendBroadcast(new Intent(PubnubService.ACTION_SET_USER_OFFLINE));
						}
					}
					Log.d(ConnectionManagerService.TAG, "App is on background");

                    timestamp = System.nanoTime();
                    // The first background pass only records the start time, and the limit is
                    // measured from the next pass on.
                    if (backgroundSince == 0) {
                        backgroundSince = timestamp;
                        Log.v("time", "timestamp's 0");
                    } else if ((timestamp - backgroundSince) / 1000000L > 180000L) {
                        ConnectionManagerService.passcodeRequired = true;
                        Log.v("BaseActivity", "showPasscodeView was set to TRUE");
                    } else {
                        Log.v("time", "time: "+backgroundSince);
                        Log.v("time", "diff: " + (timestamp - backgroundSince));
                    }
                }
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch(ExceptionInInitializerError ex) {
				ex.printStackTrace();
			}
		}
		Log.d(ConnectionManagerService.TAG, "Finishing service...");
	}
}
