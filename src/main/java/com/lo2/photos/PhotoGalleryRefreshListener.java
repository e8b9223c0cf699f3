/*
 * Pull-to-refresh handler for the photo grid. Each pull calls the activity's loadPhotos and then
 * its fetchImageList, in that order.
 */
package com.lo2.photos;

import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class PhotoGalleryRefreshListener implements PullToRefreshBase.OnRefreshListener<GridView> {

	final PhotoGalleryActivity activity;
	PhotoGalleryRefreshListener(PhotoGalleryActivity activity)
	{
		this.activity = activity;
	}
	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		// Do work to refresh the list here.
		activity.loadPhotos();
		activity.fetchImageList();
		
	}

}
