/*
 * Dialog button listener that asks the activity to remove the task at a fixed row position, then
 * shows a short toast saying deletion is under way.
 */
package com.lo2.list;

import android.content.DialogInterface;
import android.widget.Toast;

import com.lo2.messenger.R;

class DeleteItemDialogListener implements DialogInterface.OnClickListener
{
	final TodoTaskActivity activity;
	final int position;
	DeleteItemDialogListener(TodoTaskActivity activity, int position)
	{
		this.activity = activity;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The task is looked up by position when the button is clicked, not when the dialog was
		// built.
		activity.removeTask(activity.adapter.getTask(position));
		Toast.makeText(activity, activity.getString(R.string.task_deleting_item), Toast.LENGTH_SHORT).show();
	}
}
