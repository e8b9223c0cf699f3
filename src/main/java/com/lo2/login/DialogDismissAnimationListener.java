/*
 * Closes the login activity's splash dialog when an animation ends, ignoring any exception from
 * dismiss, and then clears the activity's reference to the dialog.
 */
package com.lo2.login;

import android.view.animation.Animation;

class DialogDismissAnimationListener implements Animation.AnimationListener {
    final LoginActivity activity;

    DialogDismissAnimationListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Dismiss is attempted only when a dialog exists and is still showing.
        if(activity.splashDialog!=null && activity.splashDialog.isShowing()) {
            try {
                activity.splashDialog.dismiss();
			} catch(Exception e) {}
        }

        // The reference is cleared whether dismiss ran, was skipped or threw, so the activity does
        // not keep holding the old dialog.
        activity.splashDialog = null;
    }
    @Override
    public void onAnimationRepeat(Animation animation) {
    }
    @Override
    public void onAnimationStart(Animation animation) {
    }
}
