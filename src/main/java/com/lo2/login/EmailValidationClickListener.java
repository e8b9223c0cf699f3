/*
 * Handles the confirm button of a password-reset dialog. If StringUtils accepts the typed address,
 * the activity sends a reset request; if not, the code shows a short error toast and passes the
 * same text back through showResetEmailError.
 */
package com.lo2.login;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.lo2.helpers.StringUtils;
import com.lo2.messenger.R;

class EmailValidationClickListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;
    final EditText emailField;

    EmailValidationClickListener(LoginActivity activity, EditText emailField) {
        this.activity = activity;
        this.emailField = emailField;
    }

    public void onClick(DialogInterface dialog, final int which) {
        // The field is read when the button is pressed, so the check uses whatever text it holds
        // at that moment.
        String email = emailField.getText().toString();
        if (StringUtils.isValidEmail(email)) {
            activity.sendPasswordReset(email);
        } else {
            Toast.makeText(activity, activity.getString(R.string.error_email_invalid_2), Toast.LENGTH_SHORT)
                    .show();
            activity.showResetEmailError(email);
        }
    }
}
