package com.lo2.fragments;

/**
 * Forwards a() to requestArchive on the fragment.
 */
class RefreshListener implements android.support.v4.widget.bq {
    final MessengerFragment fragment;

    RefreshListener(MessengerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a() {
        fragment.requestArchive();
    }
}
