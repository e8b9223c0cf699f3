package com.lo2.signup;

import android.content.DialogInterface;

/**
 * Moves the focus back to the e-mail field so it can be changed.
 */
class ChangeEmailClickListener implements DialogInterface.OnClickListener {
    //Activity instance.
    final SignUpActivity activity;

    ChangeEmailClickListener(SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The dialog is dismissed by the button itself, so nothing is registered and the user can
        // edit the address.
        activity.emailField.requestFocus();
    }
}
