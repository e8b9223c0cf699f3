/*
 * Okay button of the repeat-count dialog; it finishes the picker with the typed text as the count,
 * unparsed, so an empty field sends an empty string.
 */
package com.lo2.calendar;

import android.content.DialogInterface;
import android.widget.EditText;

class RepeatCountOkListener implements DialogInterface.OnClickListener {
    final EditText input;
    final SelectFromListActivity activity;

    RepeatCountOkListener(SelectFromListActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.finishWithResult(input.getText().toString());
    }
}
