package com.lo2.messenger;

/**
 * Checks the four entered digits once the last asterisk has been drawn.
 */
class PinCheckDelayed implements Runnable {

    final PasscodeActivity activity;

    PinCheckDelayed(PasscodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.verifyPin();
    }
}
