/*
 * Row click listener that flips a task between open and completed. Tapping the row being edited
 * only shows a toast. An open task is sent with status code "2" and COMPLETE. A completed task is
 * sent with "1" and UNCOMPLETE, which also reopens the list locally. A cancelled task keeps its
 * status and sends nothing. The local status is set after the request call, and the adapter is
 * then redrawn.
 */
package com.lo2.list;

import android.view.View;
import android.widget.AdapterView;

import com.lo2.e.message.TodoAction;

class TaskItemClickListener implements AdapterView.OnItemClickListener
{
	final TodoTaskActivity activity;
	TaskItemClickListener(TodoTaskActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onItemClick(final AdapterView<?> arg0, View v, int position, long id) {
		if(activity.adapter.getEditingPosition() == position)
		{
			activity.showToast("Editing this list has currently been disabled. Please try again in a while.");
			return;
		}
		Task taskItem = activity.adapter.getTask(position);
		TaskStatus newStatus;
		TodoAction action;
		switch(taskItem.getStatus())
		{
			case NEEDS_ACTION:
				newStatus = TaskStatus.COMPLETED;
				action = TodoAction.COMPLETE;
				activity.updateTask(taskItem, "2", action);
				activity.adjustUndoneCount(true);
				break;
			case COMPLETED:
				newStatus = TaskStatus.NEEDS_ACTION;
				action = TodoAction.UNCOMPLETE;
				activity.updateTask(taskItem, "1", action);
				activity.adjustUndoneCount(false);
				activity.currentList.setStatus(TaskStatus.NEEDS_ACTION);
				break;
			case CANCELLED:
				newStatus = TaskStatus.CANCELLED;
				action = TodoAction.CANCEL;
				break;
			default:
				throw new IllegalArgumentException("Invalid task status");
		}

		taskItem.setStatus(newStatus);
		activity.refreshAdapter();

		// Never true after the COMPLETED case, which has just set the list to NEEDS_ACTION.
		if(activity.currentList.getStatus() == TaskStatus.COMPLETED)
        {
	        // clone the current task list
	        TaskList listForLocalUpdate = new TaskList(activity.currentList);
	        listForLocalUpdate.setStatus(TaskStatus.NEEDS_ACTION);

	        // Read after the adapter was redrawn, so the row order at this position is the
	        // re-sorted one.
	        String newUndoneTaskUri = activity.adapter.getTask(position).getUri();

	        // list is marked completed. iterate through tasks and mark all done except this one
	        for(Task t : listForLocalUpdate.getTasks())
	        {
		        if(t.getStatus() == TaskStatus.CANCELLED)
		        	continue; // don't un-cancel a cancelled task
		        // Example: with tasks A, B and C and B clicked, A and C become COMPLETED and B
		        // becomes NEEDS_ACTION.
		        t.setStatus(!t.getUri().equals(newUndoneTaskUri) ? TaskStatus.COMPLETED : TaskStatus.NEEDS_ACTION);
	        }
        }
	}
}
