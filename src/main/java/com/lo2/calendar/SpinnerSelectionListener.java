/*
 * Spinner listener whose first selection event only sets hasChanges; every later selection opens
 * the add-event screen's repeat-count dialog.
 */
package com.lo2.calendar;

import android.view.View;
import android.widget.AdapterView;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener
{
    final AddEventActivity activity;

    SpinnerSelectionListener(AddEventActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (activity.hasChanges)
            activity.showRepeatCountDialog();
        else
            activity.hasChanges = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
