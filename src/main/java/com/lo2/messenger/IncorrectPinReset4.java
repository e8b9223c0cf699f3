package com.lo2.messenger;

import android.graphics.Color;

/**
 * Last step of the wrong-PIN blink, 1200 ms after the error: the entry is cleared and the prompt
 * of the current mode comes back in its normal colour.
 */
class IncorrectPinReset4 implements Runnable {

    final PasscodeActivity activity;

    IncorrectPinReset4(PasscodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.statusText.setTextColor(Color.BLACK);
        if (activity.editMode || activity.toggleMode) {
            activity.statusText.setText(R.string.passcode_enter_current_pin);
        } else {
            activity.statusText.setText(R.string.passcode_unlock_app);
        }
        activity.pinStack.clear();
        activity.updateAsterisks();
    }
}
