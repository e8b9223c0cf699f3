package com.lo2.messenger;

import android.content.DialogInterface;

/**
 * Closes the forgot-PIN dialog; the PIN entry stays as it was.
 */
class ForgotPinCancelListener implements DialogInterface.OnClickListener {

    final PasscodeActivity activity;

    ForgotPinCancelListener(PasscodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
