/*
 * Turns screen and shutdown broadcasts into presence changes, but only while the app is in the
 * foreground; in the background every broadcast is ignored. Screen on sets the user online if
 * presence is off. Screen off sets the user offline if presence is on. Shutdown does the same and
 * also marks the splash visible, which ends the monitor and poll threads' loops.
 */
package com.lo2.pubnub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lo2.login.LoginActivity;

public class ShutdownReceiver extends BroadcastReceiver {

    private boolean screenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.v("ShutdownReceiver", "Received intent: " + action);

        // Leaves presence to ForegroundMonitorThread while the app is in the background.
        if (!ConnectionManagerService.inForeground) {
            Log.v("ShutdownReceiver", "Discarded intent. Twyxt is on background.");
            screenOn = true;
            return;
        }

        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            Log.v("ShutdownReceiver", "Phone screen is being turned ON...");
            if (!ConnectionManagerService.presenceEnabled) {
                context.sendBroadcast(new Intent(PubnubService.ACTION_SET_USER_ONLINE));
            }
            screenOn = true;
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            Log.v("ShutdownReceiver", "Phone screen is being turned OFF...");
            if (ConnectionManagerService.presenceEnabled) {
                Intent presenceIntent = new Intent(PubnubService.ACTION_SET_USER_OFFLINE);
                context.sendBroadcast(presenceIntent);
            }
            screenOn = false;
        } else {
            Log.v("ShutdownReceiver", "Phone is being turned OFF...");
            if (ConnectionManagerService.presenceEnabled) {
                Intent presenceIntent = new Intent(PubnubService.ACTION_SET_USER_OFFLINE);
                context.sendBroadcast(presenceIntent);
            }
            LoginActivity.setSplashVisible(true);

            screenOn = false;
        }
    }
}
