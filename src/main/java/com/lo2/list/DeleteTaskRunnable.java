/*
 * Runnable that takes a deleted task off the shown list. It finds the row whose uri equals
 * taskName, updates the activity's counters, removes the task from the activity's list and the
 * adapter, then redraws and shows a toast.
 */
package com.lo2.list;

import android.widget.Toast;

import com.lo2.messenger.R;

class DeleteTaskRunnable implements Runnable
{
	final TodoTaskActivity activity;
	final String taskName;
	DeleteTaskRunnable(TodoTaskActivity activity, String taskName)
	{
		this.activity = activity;
		this.taskName = taskName;
	}

	@Override
	public void run() {
		int i = 0;
		// Linear scan in sorted row order that stops at the first row whose uri equals taskName.
		while (i < activity.adapter.getCount() && !activity.adapter.getTask(i).getUri().equals(taskName))
			++i;
		if(activity.adapter.getTask(i).getStatus() == TaskStatus.COMPLETED)
			activity.adjustUndoneCount(false);
		activity.adjustTotalCount(false);
		// This must run before the adapter drops index i, because getTask(i) still has to return
		// the deleted task here.
		activity.tasks.remove(activity.adapter.getTask(i));
		activity.adapter.removeTask(i);
		activity.refreshAdapter();
		Toast.makeText(activity, activity.getString(R.string.task_deleted), Toast.LENGTH_SHORT).show();
	}
}
