/*
 * Click listener that, whatever its name, only shows the application's feature-unavailable dialog
 * over the add-event screen.
 */
package com.lo2.calendar;

import android.view.View;

import com.lo2.base.LifeOfTwo;

class OpenProfileClickListener implements View.OnClickListener {
    final AddEventActivity activity;

    OpenProfileClickListener(AddEventActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ((LifeOfTwo) activity.getApplicationContext()).showFeatureUnavailableDialog(
                activity, false);
    }
}
