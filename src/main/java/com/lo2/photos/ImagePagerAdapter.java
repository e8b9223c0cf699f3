/*
 * Supplies the detail pager with a fixed number of pages, each a new ImageDetailFragment for its
 * position that is told whether the screen was opened from the messenger. A page leaving the pager
 * has its image recycled before the base adapter saves and removes the fragment.
 */
package com.lo2.photos;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

/**
 * Pager adapter that creates one {@link ImageDetailFragment} per image.
 */
class ImagePagerAdapter extends FragmentStatePagerAdapter {

    final ImageDetailActivity activity;
    /**
     * Fixed at construction; getCount always returns it.
     */
    private final int pageCount;

    public ImagePagerAdapter(ImageDetailActivity activity, FragmentManager fm, int pageCount) {
        super(fm);
        this.activity = activity;
        this.pageCount = pageCount;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        Log.v(ImageDetailActivity.TAG, "getItem: " + position);
        return ImageDetailFragment.newInstance(position, activity.fromMessenger);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ImageDetailFragment detail = (ImageDetailFragment) object;
        // recycleImage runs while the fragment is still in hand, before the base class destroys
        // the page.
        detail.recycleImage();
        super.destroyItem(container, position, object);
    }

}
