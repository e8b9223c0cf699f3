package com.lo2.fragments;

import android.view.View;

import com.lo2.base.LifeOfTwo;
import com.lo2.messenger.HomeActivity;

import java.util.Date;

/**
 * Sets this header's date as selected app-wide, then opens the day page on it. The host activity must be a
 * HomeActivity for the cast.
 */
final class DayHeaderClickListener implements View.OnClickListener {

	final Date date;
	
	DayHeaderClickListener(Date date){
		this.date = date;
	}
	
	public void onClick(View view) {
		LifeOfTwo app = (LifeOfTwo) CalendarListFragment.activity.getApplicationContext();
		app.setSelectedDate(date);
		((HomeActivity) CalendarListFragment.activity).setCalendarPosition(1);
	}
}
