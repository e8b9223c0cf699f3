package com.lo2.messenger;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Accepts the account password instead of the forgotten PIN: a match lets the user choose a new
 * PIN, anything else is refused.
 */
class ForgotPinSubmitListener implements DialogInterface.OnClickListener {

    final PasscodeActivity activity;
    final EditText passwordField;
    final String storedPassword;

    ForgotPinSubmitListener(PasscodeActivity activity, EditText passwordField, String storedPassword) {
        this.activity = activity;
        this.passwordField = passwordField;
        this.storedPassword = storedPassword;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String entered = passwordField.getText().toString();
        if (storedPassword != null && storedPassword.equals(entered)) {
            // A new PIN is set the way an edit after the current PIN is: pin goes to null.
            activity.editMode = true;
            activity.resetEntry();
        } else {
            Toast.makeText(activity, R.string.passcode_wrong_password, Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
    }
}
