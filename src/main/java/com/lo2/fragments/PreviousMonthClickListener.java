/*
 * A click moves the month fragment back one month, which redraws the grid and restarts the fetch.
 */
package com.lo2.fragments;

import android.view.View;

class PreviousMonthClickListener implements View.OnClickListener{
	
	final CalendarMonthFragment fragment;

	PreviousMonthClickListener(CalendarMonthFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		fragment.previousMonth();
	}
}
