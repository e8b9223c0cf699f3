/*
 * Dialog button listener that sets the add-event screen's repeatCount back to "0", the same count
 * the picker uses for repeat forever.
 */
package com.lo2.calendar;

import android.content.DialogInterface;

class ResetCountListener implements DialogInterface.OnClickListener {
    final AddEventActivity activity;

    ResetCountListener(AddEventActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.repeatCount = "0";
    }
}
