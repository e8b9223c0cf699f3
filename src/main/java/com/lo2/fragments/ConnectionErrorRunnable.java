/*
 * Runnable that shows the connection error string as a toast through the fragment's showToast.
 */
package com.lo2.fragments;

import com.lo2.messenger.R;

class ConnectionErrorRunnable implements Runnable {

    final MessengerFragment fragment;

    ConnectionErrorRunnable(MessengerFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        fragment.showToast(fragment.getString(R.string.error_connection));
    }
}
