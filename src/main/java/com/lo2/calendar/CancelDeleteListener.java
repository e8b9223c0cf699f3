/*
 * Negative button of the delete confirmation; it only closes the dialog, so the event stays and no
 * request is sent.
 */
package com.lo2.calendar;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener
{
    final EventDetailsActivity activity;

    CancelDeleteListener(EventDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
