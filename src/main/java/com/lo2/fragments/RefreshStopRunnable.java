/*
 * Hides the fragment's swipe refresh indicator when run; it touches a view, so it must run on the
 * UI thread.
 */
package com.lo2.fragments;

class RefreshStopRunnable implements Runnable {
    final MessengerFragment fragment;

    RefreshStopRunnable(MessengerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.refreshLayout.setRefreshing(false);
    }
}
