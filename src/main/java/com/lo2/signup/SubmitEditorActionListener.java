/*
 * Lets the keyboard's Go action on a field submit the sign-up form through the activity's
 * onClickSubmit. It consumes only that action and returns false for any other, so default handling
 * continues.
 */
package com.lo2.signup;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SubmitEditorActionListener implements TextView.OnEditorActionListener {

    final SignUpActivity activity;

    SubmitEditorActionListener(SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_GO) {
            activity.onClickSubmit(textView);
            return true;
        }
        return false;
    }
}
