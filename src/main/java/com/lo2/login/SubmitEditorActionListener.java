/*
 * Treats the keyboard Go action as pressing submit; for any other action it returns false, so the
 * event is not consumed and default handling applies.
 */
package com.lo2.login;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SubmitEditorActionListener implements TextView.OnEditorActionListener {
    final LoginActivity activity;

    SubmitEditorActionListener(LoginActivity activity) {
        this.activity = activity;
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_GO) {
            // The text view itself is passed on as the clicked view.
            activity.onClickSubmit(v);
            handled = true;
        }
        return handled;
    }
}
