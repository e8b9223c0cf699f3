/*
 * Dialog button handler that closes its dialog and does nothing else, whichever button was
 * pressed.
 */
package com.lo2.fragments;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

    final TodoListFragment fragment;

    CancelDialogListener(TodoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
