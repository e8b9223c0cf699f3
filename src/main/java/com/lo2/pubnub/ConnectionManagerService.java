package com.lo2.pubnub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ConnectionManagerService extends Service {

	/**
	 * Static, so only one monitor thread is started per process even if the service is created
	 * again.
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
		if(monitorThread == null) {
			monitorThread = new ForegroundMonitorThread(this);
			monitorThread.start();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
}
