/*
 * Applies ViewUtils.fixListViewHeight to each per-day ListView from populateEvents, posted with a
 * delay so it runs after that method returns.
 */
package com.lo2.fragments;

import android.widget.ListView;

import com.lo2.helpers.ViewUtils;

import java.util.ArrayList;

final class RefreshListViewsTask implements Runnable {

	final ArrayList<ListView> listViews;
	
	RefreshListViewsTask(ArrayList<ListView> listViews){
		this.listViews = listViews;
	}
	
	public void run() {
		for(ListView listView : listViews){
			ViewUtils.fixListViewHeight(listView);
		}
	}
}
