/*
 * Tells the fragment's message adapter its data changed. messageAdapter must be non-null when this
 * runs.
 */
package com.lo2.fragments;

class RefreshAdapterRunnable implements Runnable {

    final MessengerFragment fragment;

    RefreshAdapterRunnable(MessengerFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        fragment.messageAdapter.notifyDataSetChanged();
    }
}
