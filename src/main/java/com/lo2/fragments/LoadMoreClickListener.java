/*
 * Handles the load-more button on the newest day: it hides the button, shows that day's progress
 * bar, and asks the host callback for later events through forwardLoad(true).
 */
package com.lo2.fragments;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

final class LoadMoreClickListener implements View.OnClickListener {

	final TextView moreButton;
	final ProgressBar loadingBar;
	
	LoadMoreClickListener(TextView moreButton, ProgressBar loadingBar){
		this.moreButton = moreButton;
		this.loadingBar = loadingBar;
	}
	
	public void onClick(View v) {
		moreButton.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		CalendarListFragment.forwardLoad(CalendarListFragment.activity, true);
	}
}
