/*
 * Holds the sign-up values captured when the confirm-e-mail dialog was built and, when its button
 * is clicked, passes them unchanged to the activity's registerUser, which starts the network
 * registration.
 */
package com.lo2.signup;

import android.content.DialogInterface;

class ConfirmEmailClickListener implements DialogInterface.OnClickListener {
    final SignUpActivity activity;
    private final String email;
    private final String password;
    private final String firstName;
    private final String gender;

    ConfirmEmailClickListener(SignUpActivity activity, String email, String password, String firstName, String gender) {
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.firstName = firstName;
        this.gender = gender;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.registerUser(email, password, firstName, gender);
    }
}
