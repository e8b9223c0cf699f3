/*
 * Ends editing when the keyboard's Done action fires, by clearing the field's focus. Any other
 * action returns false so the default handling runs.
 */
package com.lo2.fragments;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class DoneEditorActionListener implements TextView.OnEditorActionListener {

    final TodoListFragment fragment;

    DoneEditorActionListener(TodoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            v.clearFocus();
            handled = true;
        }
        return handled;
    }
}
