/*
 * Refreshes all three calendar views through their static entry points: the month grid is rebuilt
 * and redrawn if its adapter exists, then the day and list views always reload their events.
 */
package com.lo2.base;

import android.util.Log;

import com.lo2.fragments.CalendarDayFragment;
import com.lo2.fragments.CalendarListFragment;
import com.lo2.fragments.CalendarMonthFragment;

class CalendarRefreshRunnable implements Runnable {

	final LifeOfTwo activity;

	CalendarRefreshRunnable(LifeOfTwo lifeOfTwo) {
		this.activity = lifeOfTwo;
	}

	@Override
	public void run() {
		if (CalendarMonthFragment.monthAdapter != null) {
			// Days are refilled before the notify so that the redrawn grid reads the new data.
			CalendarMonthFragment.monthAdapter.fillDays();
			CalendarMonthFragment.monthAdapter.notifyDataSetChanged();
		} else {
			Log.d(LifeOfTwo.TAG, "CalendarView.adapter is NULL");
		}
		CalendarDayFragment.reloadEvents();
		CalendarListFragment.populateEvents();
	}
}
