/*
 * Applies a time chosen in AddEventActivity's picker to the end calendar when the picker targets
 * the end-time field and to the start calendar otherwise, then updates the target's text and
 * clears the picker state.
 */
package com.lo2.calendar;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

class EventTimePickerListener implements TimePickerDialog.OnTimeSetListener {
    final AddEventActivity activity;
    /**
     * After each handled time the next onTimeSet call is ignored once and the flag resets;
     * setSkipNext lets callers arm or clear it.
     */
    boolean skipNext;

    EventTimePickerListener(AddEventActivity activity) {
        this.activity = activity;
        skipNext = false;
    }

    public void setSkipNext(boolean newVal) {
        skipNext = newVal;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (skipNext) {
            skipNext = false;
            return;
        }

        activity.pickerCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        activity.pickerCalendar.set(Calendar.MINUTE, minute);

        boolean setStart = !activity.startPickerTarget.equals(activity.endTime);

        if (setStart) {
            // A start moved past the end pushes the end to one hour after it: start 15:30 against
            // an end of 14:00 that day sets the end to 16:30 and refreshes its date, day and time
            // texts.
            if (activity.endCalendar.before(activity.pickerCalendar)) {
                activity.endCalendar.setTime(activity.pickerCalendar.getTime());
                activity.endCalendar.add(Calendar.HOUR, 1);

                activity.setDateText(activity.endDate, activity.endCalendar);
                activity.setDayText(activity.endDay, activity.endCalendar);
                activity.setTimeText(activity.endTime, activity.endCalendar);
            }

            activity.startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            activity.startCalendar.set(Calendar.MINUTE, minute);

        } else {
            activity.endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            activity.endCalendar.set(Calendar.MINUTE, minute);
        }

        activity.setTimeText(activity.startPickerTarget, activity.pickerCalendar);
        activity.clearPickerState();
        skipNext = true;
    }
}
