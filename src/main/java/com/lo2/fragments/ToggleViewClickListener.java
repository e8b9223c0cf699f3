/*
 * Moves the day view forward one day on each tap. It advances the static current date, which every
 * CalendarDayFragment instance shares, and then reloads the day.
 */
package com.lo2.fragments;

import android.view.View;

import com.lo2.helpers.DateHelper;

class ToggleViewClickListener implements View.OnClickListener {

    final CalendarDayFragment fragment;

    ToggleViewClickListener(CalendarDayFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        CalendarDayFragment.currentDate = DateHelper.nextDay(CalendarDayFragment.currentDate);
        fragment.reloadDay();
    }
}
