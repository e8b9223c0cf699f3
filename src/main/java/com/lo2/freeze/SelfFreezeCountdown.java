/*
 * Sender-side freeze timer: while it runs, the overlay reflects an active freeze, and when it ends
 * it clears iceActive and swaps the thaw button back to freeze.
 */
package com.lo2.freeze;

import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;

import com.lo2.messenger.R;

class SelfFreezeCountdown extends CountDownTimer {
    final IceActivity activity;
    
    SelfFreezeCountdown(IceActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onFinish() {
    	activity.prefs.edit().putBoolean("iceActive", false).commit();
    	activity.findViewById(R.id.freezeButton).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.thawButton).setVisibility(View.GONE);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // A missing end time means the freeze record is gone, so stop now and run the same reset
        // as expiry.
        if (activity.prefs.getLong("latestIceEndTime", -1) == -1) {
            cancel();
            onFinish();
        } else {
            Log.d(IceActivity.TAG, millisUntilFinished/1000 + " sec left on Freeze");
        }
    }
}
