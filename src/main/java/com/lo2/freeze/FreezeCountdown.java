/*
 * Receiving-side freeze timer: holds the IceActivity overlay open until its time runs out or the
 * app's refreshing flag goes false, then closes it.
 */
package com.lo2.freeze;

import android.os.CountDownTimer;
import android.util.Log;

import com.lo2.base.LifeOfTwo;

class FreezeCountdown extends CountDownTimer {
    final IceActivity activity;
    final LifeOfTwo app;
    
    FreezeCountdown(IceActivity activity, long millisInFuture, long countDownInterval, LifeOfTwo app) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
        this.app = app;
    }

    @Override
    public void onFinish() {
    	app.setRefreshing(false);
        activity.finish();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Polled once per interval, so an early clear of the flag closes the overlay within about
        // one tick.
        if (!app.isRefreshing()) {
            cancel();
            activity.finish();
        } else {
            Log.d(IceActivity.TAG, millisUntilFinished/1000 + " sec left on Freeze");
        }
    }
}
