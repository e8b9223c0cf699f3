/*
 * Keeps an alarm for the service intent pushed into the future. Each handled message sets the
 * alarm 20 minutes ahead on the elapsed-realtime clock, then posts itself again two minutes later,
 * so the alarm keeps being moved forward while this loop runs.
 */
package com.lo2.pubnub;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

class AlarmKeepAliveHandler extends Handler {
    final PubnubService service;
    final Intent intent;
    final AlarmManager alarmManager;

    AlarmKeepAliveHandler(PubnubService service, Intent intent, AlarmManager alarmManager) {
        super();
        this.service = service;
        this.intent = intent;
        this.alarmManager = alarmManager;
    }

    @Override
    public void handleMessage(Message msg) {
    	// Request code 0 and flags 0 return the same pending intent on every pass, so set replaces
    	// the earlier alarm rather than adding another.
    	PendingIntent alarmPendingIntent =
    			PendingIntent.getService(service.getApplicationContext(),
    					0,
    					intent,
    					0);
    	alarmManager.set(AlarmManager.ELAPSED_REALTIME,
    			SystemClock.elapsedRealtime() + 20*60000,
    			alarmPendingIntent);
    	// Re-posts itself, which keeps the loop going; nothing in this class removes the message.
    	sendEmptyMessageDelayed(0, 2*60000);
    }
}
