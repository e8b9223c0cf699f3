/*
 * Dialog button listener that copies the typed text into the add-event screen's repeatCount as a
 * raw string, without parsing or checking it.
 */
package com.lo2.calendar;

import android.content.DialogInterface;
import android.widget.EditText;

class CountInputListener implements DialogInterface.OnClickListener {
    final EditText input;
    final AddEventActivity activity;

    CountInputListener(AddEventActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.repeatCount = input.getText().toString();
    }
}
