package com.lo2.fragments;

import android.content.Context;

/**
 * Callback for loading more events when the user 
 * pulls to refresh or presses to load more
 * 
 *
 */
public interface CalendarCallback {
	/**
	 * forwardOrPrev is true from the load-more button and false from pull-to-refresh.
	 */
	public void loadMore(Context context, boolean forwardOrPrev);
}
