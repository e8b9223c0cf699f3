/*
 * Runnable that gives focus back to one view when it runs; TaskFocusChangeListener posts it with a
 * delay.
 */
package com.lo2.list;

import android.view.View;

class RequestFocusRunnable implements Runnable
{
	final TaskFocusChangeListener owner;
	final View view;
	RequestFocusRunnable(TaskFocusChangeListener owner, View view)
	{
		this.owner = owner;
		this.view = view;
	}

	@Override
	public void run() {
		view.requestFocus();
	}
}
