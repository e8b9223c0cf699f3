/*
 * Turns an edit field's loss of focus into a new task list. Non-blank text goes to the fragment's
 * createTaskList and the field is cleared. After 400 ms focus is requested back on the field, so
 * another name can be typed.
 */
package com.lo2.fragments;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;

class FocusCommitListener implements View.OnFocusChangeListener {

    final TodoListFragment fragment;

    FocusCommitListener(TodoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && v instanceof EditText) {
            String newText = ((EditText) v).getText().toString();

            // Only update if there's text there.
            if (newText.trim().equals("")) {
                // Blank or whitespace-only text is left in place and creates nothing.
                return;
            }

            fragment.createTaskList(newText);

            ((EditText) v).setText("");
            final Handler handler = new Handler();
            handler.postDelayed(new RequestFocusRunnable(this, v), 400L);
        }
    }
}
