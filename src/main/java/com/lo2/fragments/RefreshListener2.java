/*
 * Pull-down on the event list calls forwardLoad with false, asking the host callback for older
 * events; the spinner stops when populateEvents next runs.
 */
package com.lo2.fragments;

import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;

class RefreshListener2 implements OnRefreshListener<ScrollView>{
	
	final CalendarListFragment fragment;
	
	RefreshListener2(CalendarListFragment fragment){
		this.fragment = fragment;
	}
	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		CalendarListFragment.forwardLoad(CalendarListFragment.activity, false);
	}
}
