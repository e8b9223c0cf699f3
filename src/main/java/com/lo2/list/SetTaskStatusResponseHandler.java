/*
 * Handles the reply to a request that changes a task's status. On success, the current list is
 * reopened if it was completed and the status code is "1". A push message describing the operation
 * on the task is then sent, without reading the reply body. On failure, the activity is told the
 * operation failed for the category.
 */
package com.lo2.list;

import cz.msebera.android.httpclient.Header;

import android.util.Log;

import com.lo2.e.message.TodoAction;
import com.lo2.network.ListAction;
import com.lo2.helpers.AppConfig;
import com.lo2.helpers.MessageCodec;

class SetTaskStatusResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler
{
	final TodoTaskActivity activity;
	final String category;
	final TodoAction operation;
	final String statusCode;
	final Task task;

	SetTaskStatusResponseHandler(TodoTaskActivity activity, String category,
	                             TodoAction operation, String statusCode, Task task)
	{
		this.activity = activity;
		this.category = category;
		this.operation = operation;
		this.statusCode = statusCode;
		this.task = task;
	}

	// success callback
	@Override
	public void onSuccess(int i, Header[] headers, byte[] bytes) {
		Log.d(TodoTaskActivity.TAG, "setTaskStatus: " + bytes);

		if (activity.currentList.getStatus() == TaskStatus.COMPLETED && statusCode == "1") {
			activity.currentList.setStatus(TaskStatus.NEEDS_ACTION);
		}
		// send a message about the updated task
		String msg = MessageCodec.buildTaskListMessage(activity.accountEmail, ListAction.EDIT_TASK,
				operation, activity.currentList, task);
		// The push is sent on every success, whichever operation the handler was built for.
		AppConfig.sendPushNotification(activity, msg);
	}

	// failure callback
	@Override
	public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
		Log.d(TodoTaskActivity.TAG, "setTaskStatus: " + bytes);
		// The task's local status is not reverted here; that is left to the activity's
		// onTaskActionFailed.
		activity.onTaskActionFailed(category, operation);
	}
}
