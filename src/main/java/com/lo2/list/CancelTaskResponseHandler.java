/*
 * Handles the reply to a request that cancels a task. Only a JSON reply whose "status" is "ok"
 * counts as success: a push message describing the cancel is sent, and the activity is told the
 * action succeeded for the category. Any other status, or a body that is not JSON, reports nothing
 * to the activity. A failed request reports the cancel as failed.
 */
package com.lo2.list;

import cz.msebera.android.httpclient.Header;

import com.lo2.e.message.TodoAction;
import com.lo2.network.ListAction;
import com.lo2.helpers.AppConfig;
import com.lo2.helpers.MessageCodec;

import org.json.JSONException;
import org.json.JSONObject;

class CancelTaskResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler
{
	final TodoTaskActivity activity;
	final String category;
	final Task task;

	CancelTaskResponseHandler(TodoTaskActivity activity, String category, Task task)
	{
		this.activity = activity;
		this.category = category;
		this.task = task;
	}

	// success callback
	@Override
	public void onSuccess(int i, Header[] headers, byte[] bytes) {
		try {
			JSONObject jsonObject = new JSONObject(new String(bytes));
			// A missing "status" key does not throw. It just fails this comparison, so nothing is
			// reported.
			if ("ok".equals(jsonObject.optString("status"))) {
				// send a message about the updated task
				String msg = MessageCodec.buildTaskListMessage(activity.accountEmail,
						ListAction.EDIT_TASK, TodoAction.CANCEL, activity.currentList, task);
				AppConfig.sendPushNotification(activity, msg);
				activity.onTaskActionSuccess(category, TodoAction.CANCEL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// failure callback
	@Override
	public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
		activity.onTaskActionFailed(category, TodoAction.CANCEL);
	}
}
