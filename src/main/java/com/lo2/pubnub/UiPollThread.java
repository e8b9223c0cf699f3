/*
 * Runs beside ForegroundMonitorThread until the splash is visible. Once a second it posts a
 * NoInternetBarRunnable to the home activity's UI thread when the current activity is exactly
 * HomeActivity.
 */
package com.lo2.pubnub;

import com.lo2.base.LifeOfTwo;
import com.lo2.login.LoginActivity;
import com.lo2.messenger.HomeActivity;

class UiPollThread extends Thread {
	final ForegroundMonitorThread monitor;
	/**
	 * Set when run starts and read by NoInternetBarRunnable.
	 */
	LifeOfTwo lo2 = null;
	
	UiPollThread(ForegroundMonitorThread monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		lo2 = (LifeOfTwo)monitor.service.getApplicationContext();

		while(!LoginActivity.getSplashVisible()) {

			pollHomeActivity();

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void pollHomeActivity() {
		// The getClass() comparison excludes subclasses of HomeActivity.
		if(lo2.getCurrentActivity() != null && lo2.getHomeActivity() != null && lo2.getCurrentActivity().getClass() == HomeActivity.class) {
			HomeActivity app = lo2.getHomeActivity();

			app.runOnUiThread(new NoInternetBarRunnable(this));
		}
	}
}
