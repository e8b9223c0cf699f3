/*
 * Hides the login activity's splash screen when run, on whichever thread runs it.
 */
package com.lo2.login;

class LoginRunnable implements Runnable {
    final LoginActivity activity;

    LoginRunnable(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hideSplashScreen();
    }
}
