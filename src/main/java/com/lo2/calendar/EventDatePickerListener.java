/*
 * Applies a date chosen in AddEventActivity's picker to the end calendar when the picker targets
 * the end-date field and to the start calendar otherwise, then refreshes the shown texts. It reads
 * and writes the activity's picker, start and end calendars and target fields directly, so the
 * activity must set pickerCalendar and startPickerTarget before the dialog reports a date.
 */
package com.lo2.calendar;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

class EventDatePickerListener implements DatePickerDialog.OnDateSetListener {
    final AddEventActivity activity;
    /**
     * When true the next onDateSet call is ignored and the flag resets; it is set after every
     * handled date, and setSkipNext lets callers arm or clear it.
     */
    boolean skipNext;

    EventDatePickerListener(AddEventActivity activity) {
        this.activity = activity;
        skipNext = false;
    }

    public void setSkipNext(boolean newVal) {
        skipNext = newVal;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (skipNext) {
            skipNext = false;
            return;
        }

        // save the data
        activity.pickerCalendar.set(Calendar.YEAR, year);
        activity.pickerCalendar.set(Calendar.MONTH, monthOfYear);
        activity.pickerCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        boolean setEnd = activity.startPickerTarget.equals(activity.endDate);

        if (!setEnd) {
            // Moving the start past the end drags the end along: a start picked on day 10 at 9:00
            // with the end on day 8 leaves the end at day 10, 10:00, and its three texts are
            // refreshed.
            if (activity.endCalendar.before(activity.pickerCalendar)) {
                activity.endCalendar.setTime(activity.pickerCalendar.getTime());
                activity.endCalendar.add(Calendar.HOUR, 1);

                activity.setDateText(activity.endDate, activity.endCalendar);
                activity.setDayText(activity.endDay, activity.endCalendar);
                activity.setTimeText(activity.endTime, activity.endCalendar);
            }

            // effectively setting the start date
            activity.startCalendar.set(Calendar.YEAR, year);
            activity.startCalendar.set(Calendar.MONTH, monthOfYear);
            activity.startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        }
        else {
            activity.endCalendar.set(Calendar.YEAR, year);
            activity.endCalendar.set(Calendar.MONTH, monthOfYear);
            activity.endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        }

        activity.setDateText(activity.startPickerTarget, activity.pickerCalendar);
        activity.setDayText(activity.startPickerDayTarget, activity.pickerCalendar);

        activity.clearPickerState();

        Calendar tempCal;
        if (setEnd) {
            tempCal = activity.endCalendar == null ? Calendar.getInstance() : activity.endCalendar;
        }
        else {
            tempCal = activity.startCalendar == null ? Calendar.getInstance() : activity.startCalendar;
        }

        // For all-day events the picker is shown again for the matching time field, with the
        // calendar just updated or the current time if it is null.
        if (activity.allDay) {
            activity.showDatePicker(
                setEnd ? activity.endTime : activity.startTime, null, tempCal, false);
        }

        skipNext = true;
    }
}
