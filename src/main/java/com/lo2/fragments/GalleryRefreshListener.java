/*
 * Pull-down refresh handler for the photo grid: each pull starts a new S3 photo load and a new
 * message-list fetch on the gallery fragment.
 */
package com.lo2.fragments;

import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class GalleryRefreshListener implements PullToRefreshBase.OnRefreshListener<GridView> {
    final PhotoGalleryFragment fragment;

    GalleryRefreshListener(PhotoGalleryFragment fragment2) {
        fragment = fragment2;
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        fragment.fetchFromS3();
        fragment.fetchImageList();
    }
}
