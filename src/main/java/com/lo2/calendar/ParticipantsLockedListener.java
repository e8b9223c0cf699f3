/*
 * Click listener that refuses participant changes by showing a short toast saying participants
 * cannot be modified; it changes no state.
 */
package com.lo2.calendar;

import android.view.View;
import android.widget.Toast;

import com.lo2.messenger.R;

class ParticipantsLockedListener implements View.OnClickListener {
    final AddEventActivity activity;

    ParticipantsLockedListener(AddEventActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(activity, R.string.calendar_you_cannot_modify_participants,
                Toast.LENGTH_SHORT).show();
    }
}
