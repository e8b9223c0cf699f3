/*
 * Gives focus back to a view when run. FocusCommitListener posts it 400 ms after clearing a field.
 */
package com.lo2.fragments;

import android.view.View;

class RequestFocusRunnable implements Runnable {

    final FocusCommitListener parentListener;

    final View view;

    RequestFocusRunnable(FocusCommitListener parentListener, final View view) {
        this.parentListener = parentListener;
        this.view = view;
    }

    @Override
    public void run() {
        view.requestFocus();
    }
}
