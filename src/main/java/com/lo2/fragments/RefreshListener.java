/*
 * A stateless swipe-to-refresh hook for the messenger fragment; everything beyond forwarding the
 * call is left to the fragment.
 */
package com.lo2.fragments;

/**
 * Forwards onRefresh() to requestArchive on the fragment.
 */
class RefreshListener implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
    final MessengerFragment fragment;

    RefreshListener(MessengerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.requestArchive();
    }
}
