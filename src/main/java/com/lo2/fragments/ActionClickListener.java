/*
 * Steps the static CalendarDayFragment.currentDate back one day on each click, then calls
 * reloadDay on the owning fragment.
 */
package com.lo2.fragments;

import android.view.View;

import com.lo2.helpers.DateHelper;

class ActionClickListener implements View.OnClickListener {
    final CalendarDayFragment owner;

    ActionClickListener(CalendarDayFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The date is static, so the change is seen by every CalendarDayFragment instance, not
        // only owner.
        CalendarDayFragment.currentDate = DateHelper.previousDay(CalendarDayFragment.currentDate);
        owner.reloadDay();
    }
}
