/*
 * Positive button of the delete confirmation; it starts the server cancel request through the
 * activity's cancelEvent.
 */
package com.lo2.calendar;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final EventDetailsActivity activity;

    ConfirmDeleteListener(EventDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.cancelEvent();
    }
}
