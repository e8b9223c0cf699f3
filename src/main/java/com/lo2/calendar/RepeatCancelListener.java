/*
 * Cancelling the repeat-count dialog finishes the picker with count "0", the same result as
 * choosing repeat forever.
 */
package com.lo2.calendar;

import android.content.DialogInterface;

class RepeatCancelListener implements DialogInterface.OnCancelListener
{
    final SelectFromListActivity activity;

    RepeatCancelListener(SelectFromListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finishWithResult("0");
    }
}
