/*
 * Cancel listener that sets repeatCount to "0" when the count dialog is dismissed, matching the
 * reset button.
 */
package com.lo2.calendar;

import android.content.DialogInterface;

class ResetCountOnCancelListener implements DialogInterface.OnCancelListener
{
    final AddEventActivity activity;

    ResetCountOnCancelListener(AddEventActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.repeatCount = "0";
    }
}
