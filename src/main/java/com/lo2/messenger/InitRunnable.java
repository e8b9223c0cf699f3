package com.lo2.messenger;

import android.widget.ImageSwitcher;

/**
 * Runs shortly after HomeActivity is created, once the header is in place: it keeps the header's
 * twyxt sign switcher and makes the activity its touch listener, which drives the kiss gesture.
 */
class InitRunnable implements Runnable {

    final HomeActivity activity;

    InitRunnable(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.imageSwitcher = (ImageSwitcher) activity.findViewById(R.id.twyxtSignSwitcher);
        // Headers without the sign have no switcher, and no kiss gesture either.
        if (activity.imageSwitcher != null) {
            activity.imageSwitcher.setOnTouchListener(activity);
        }
    }
}
