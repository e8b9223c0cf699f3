package com.lo2.location;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lo2.helpers.WindowUtils;

/**
 * Runs the place search when the keyboard's done action fires. Other actions return false so their
 * default handling still happens.
 */
class SearchEditorActionListener implements TextView.OnEditorActionListener
{

	final LocationActivity activity;

	SearchEditorActionListener(final LocationActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Handled flag
		boolean handled = false;

		// If the action is that of a DONE button...
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			// Toggle keyboard input
			WindowUtils.toggleKeyboard(activity, false, activity.getCurrentFocus());

			// Search places
			activity.searchPlaces();

			// Set handled flag
			handled = true;
		}

		// Return handled state
		return handled;
	}
}
