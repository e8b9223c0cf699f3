/*
 * Repeat-forever button of the count dialog; it finishes the picker with count "0", which the
 * details screen shows as repeat forever.
 */
package com.lo2.calendar;

import android.content.DialogInterface;

class RepeatForeverListener implements DialogInterface.OnClickListener
{
    final SelectFromListActivity activity;

    RepeatForeverListener(SelectFromListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finishWithResult("0");
    }
}
