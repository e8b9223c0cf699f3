package com.lo2.messenger;

import android.view.View;

/**
 * Step 2 of the wrong-PIN blink, 600 ms after the error: hides the asterisks again.
 */
class IncorrectPinReset2 implements Runnable {

    final PasscodeActivity activity;

    IncorrectPinReset2(PasscodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.asterisk1.setVisibility(View.INVISIBLE);
        activity.asterisk2.setVisibility(View.INVISIBLE);
        activity.asterisk3.setVisibility(View.INVISIBLE);
        activity.asterisk4.setVisibility(View.INVISIBLE);
    }
}
