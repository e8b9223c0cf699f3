/*
 * Hides the list fragment's loading bar; hideLoadingBar posts it so it runs on the UI thread.
 */
package com.lo2.fragments;

import android.view.View;

class HideLoadingTask implements Runnable{
	
	final CalendarListFragment fragment;
	
	HideLoadingTask(CalendarListFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		fragment.loadingBar.setVisibility(View.INVISIBLE);
	}
}
