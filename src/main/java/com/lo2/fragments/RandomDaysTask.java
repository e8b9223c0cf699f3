/*
 * Fills the shared month adapter with a random subset of day indices 0 to 30, each kept when
 * nextInt(10) returns 7, 8 or 9, a 3-in-10 chance.
 */
package com.lo2.fragments;

import java.util.Random;

class RandomDaysTask implements Runnable{
	
	final CalendarMonthFragment fragment;

	RandomDaysTask(CalendarMonthFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		fragment.randomDays.clear();
		for(int i=0; i<31; i++){
			if(new Random().nextInt(10) > 6)
				fragment.randomDays.add(Integer.toString(i));
		}
		CalendarMonthFragment.monthAdapter.setDates(fragment.randomDays);
		CalendarMonthFragment.monthAdapter.notifyDataSetChanged();
	}
}
