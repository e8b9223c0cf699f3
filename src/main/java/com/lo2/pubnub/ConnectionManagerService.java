package com.lo2.pubnub;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class ConnectionManagerService extends Service {

	/**
	 * Static, so only one monitor thread runs per process even if the service is created again.
	 */
	private static ForegroundMonitorThread monitorThread;
    /**
     * These static flags are read by ShutdownReceiver and ForegroundMonitorThread.
     */
    public static boolean offlineOnBackground = true;
    public static boolean presenceEnabled = true;
    public static boolean inForeground = false;
    public static boolean passcodeRequired = false;
	static final String TAG = ConnectionManagerService.class.getSimpleName();

	@Override
	public void onCreate() {
		// Screen on and off reach only a receiver registered at runtime.
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SHUTDOWN);
		registerReceiver(new ShutdownReceiver(), screenFilter);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A monitor that ended with a sign-out (its loop stops once the splash shows) is replaced
		// on the next start, e.g. after the following sign-in.
		if(monitorThread == null || !monitorThread.isAlive()) {
			monitorThread = new ForegroundMonitorThread(this);
			monitorThread.start();
		}
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
}
