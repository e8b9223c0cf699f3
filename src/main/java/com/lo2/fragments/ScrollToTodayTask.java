/*
 * Scrolls the fragment's scroll view so the top of today's day view is at the top, but only when a
 * scroll view is set.
 */
package com.lo2.fragments;

class ScrollToTodayTask implements Runnable{
	
	final CalendarListFragment fragment;

	ScrollToTodayTask(CalendarListFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		if(fragment.scrollView != null)
			fragment.scrollView.scrollTo(0, CalendarListFragment.todayView.getTop());
	}
}
