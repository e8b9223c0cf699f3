/*
 * Runnable that redraws the activity's task rows by calling the adapter's notifyDataSetChanged,
 * which also re-sorts the tasks.
 */
package com.lo2.list;

class AdapterRefreshRunnable implements Runnable
{
	final TodoTaskActivity activity;
	AdapterRefreshRunnable(TodoTaskActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.adapter.notifyDataSetChanged();
	}
}
