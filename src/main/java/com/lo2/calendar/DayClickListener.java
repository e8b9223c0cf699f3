/*
 * Handles a tap on a calendar tile: stores the tile's date as the application's selected date and
 * switches the home screen's calendar to position 1 without a transition. The adapter's context
 * must be the HomeActivity, or the cast throws.
 */
package com.lo2.calendar;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.lo2.base.LifeOfTwo;
import com.lo2.messenger.HomeActivity;

import java.util.Date;

class DayClickListener implements View.OnClickListener {
	final CalendarAdapter adapter;
	final Date date;

	DayClickListener(CalendarAdapter adapter, Date date) {
		this.adapter = adapter;
		this.date = date;
	}

	@Override
	public void onClick(View v) {
		Log.d(CalendarAdapter.TAG, date.toString());
		((LifeOfTwo) adapter.context.getApplicationContext()).setSelectedDate(date);
		HomeActivity homeActivity = (HomeActivity) adapter.context;
		homeActivity.setCalendarPosition(1);
		((Activity) adapter.context).overridePendingTransition(0, 0);
	}
}
