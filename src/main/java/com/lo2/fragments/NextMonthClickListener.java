/*
 * A click advances the month fragment one month, which redraws the grid and restarts the fetch.
 */
package com.lo2.fragments;

import android.view.View;

class NextMonthClickListener implements View.OnClickListener{
	
	final CalendarMonthFragment fragment;
	
	NextMonthClickListener(CalendarMonthFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		fragment.nextMonth();
	}
}
