package com.lo2.messenger;

import android.view.View;

/**
 * Step 3 of the wrong-PIN blink, 900 ms after the error: shows the four asterisks.
 */
class IncorrectPinReset3 implements Runnable {

    final PasscodeActivity activity;

    IncorrectPinReset3(PasscodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.asterisk1.setVisibility(View.VISIBLE);
        activity.asterisk2.setVisibility(View.VISIBLE);
        activity.asterisk3.setVisibility(View.VISIBLE);
        activity.asterisk4.setVisibility(View.VISIBLE);
    }
}
