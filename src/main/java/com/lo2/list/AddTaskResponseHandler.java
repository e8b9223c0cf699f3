/*
 * Handles the network request that adds a task. Before the request goes out, onStart puts a
 * placeholder with the new title at the top of the shown list. On success with a list id holding
 * "localTaskUri", a local task is built from the title without reading the reply. On success with
 * any other list id, the server's JSON reply supplies the uri, a push message about the new task
 * is sent, and the activity is told the task was updated. A failed request or an unreadable reply
 * makes the activity drop the task by its title.
 */
package com.lo2.list;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import com.lo2.network.ListAction;
import com.lo2.helpers.AppConfig;
import com.lo2.helpers.DateHelper;
import com.lo2.helpers.MessageCodec;

import org.json.JSONException;
import org.json.JSONObject;

class AddTaskResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler
{
	final TodoTaskActivity activity;
    final String title;
    final String listId;

    AddTaskResponseHandler(TodoTaskActivity activity, String title, String listId)
    {
        this.activity = activity;
	    this.title = title;
	    this.listId = listId;
    }

	// success callback
	@Override
	public void onSuccess(int i, Header[] headers, byte[] bytes) {
		long timestamp = DateHelper.getServerTime();
		// The reply body is skipped here, and the uri is built from the title: "Milk" gives
		// "localTaskUriMilk".
		if (listId.contains("localTaskUri")) {
			Task t = new Task(title, "localTaskUri" + title, timestamp);
			t.setListId(listId);
			activity.onTaskUpdated(t);
		} else {
			try {
				// Expects a body shaped like {"data":{"uri":...}}. A missing key throws
				// JSONException, which is handled below.
				JSONObject jsonObject = new JSONObject(new String(bytes));
				JSONObject taskObj = jsonObject.getJSONObject("data");
				String uri = taskObj.getString("uri");
				Task task = new Task(title, uri, timestamp);
				task.setListId(listId);
				// send a message about the added task
				String msg = MessageCodec.buildTaskListMessage(activity.accountEmail,
						ListAction.ADD_TASK, null, activity.currentList, task);
				AppConfig.sendPushNotification(activity.app, msg);
				activity.onTaskUpdated(task);
			} catch (JSONException e) {
				// Removes the placeholder row that onStart added, found by title.
				activity.onTaskDeleted(title);
				e.printStackTrace();
			}
		}
	}

	// failure callback
	@Override
	public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
		// The same rollback as for an unreadable reply, keyed by the title rather than a uri.
		activity.onTaskDeleted(title);

	}

	// runs before the request is sent
	@Override
	public void onStart() {
        // Both can be unset when no tasks have loaded yet. They are created here so the
        // placeholder has a list and adapter to go into.
        if(activity.tasks == null)
	        activity.tasks = new ArrayList<Task>();
        if(activity.adapter == null)
        {
	        activity.adapter = new TaskListAdapter2(activity, activity.currentList, activity.swipeMenu);
            activity.taskListView.setAdapter(activity.adapter);
        }
        //  add task into shown list, add it to the top
	    activity.tasks.add(0, new Task(title, null));
	    // currentList is refilled from the activity's list so both hold the same tasks,
	    // placeholder included.
	    activity.currentList.clearTasks();
	    activity.currentList.addAllTasks(activity.tasks);
	    activity.adjustTotalCount(true);
	    activity.refreshAdapter();

		activity.addTaskEdit.requestFocus();
        super.onStart();
    }
}
