/*
 * Editor action listener that clears focus from the field when the keyboard's Done action fires
 * and reports the event as handled. Other actions return false and get default processing.
 */
package com.lo2.list;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class TaskEditorActionListener implements TextView.OnEditorActionListener
{
	final TodoTaskActivity activity;
	TaskEditorActionListener(TodoTaskActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			v.clearFocus();
			handled = true;
		}
		return handled;
	}
}
