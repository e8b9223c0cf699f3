/*
 * Handles the reply to the request that loads the current list's tasks. A JSON body is parsed by
 * the activity into its task list, and the list is then redrawn. A body that cannot be parsed, or
 * a failed request, leaves the current tasks as they were. onFinish hides the progress bar whether
 * the request succeeded or failed.
 */
package com.lo2.list;

import cz.msebera.android.httpclient.Header;

import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.lo2.messenger.R;

import org.json.JSONException;
import org.json.JSONObject;

class LoadTasksResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler
{
	final TodoTaskActivity activity;
	final String category;
	LoadTasksResponseHandler(TodoTaskActivity activity, String category)
	{
		this.activity = activity;
		this.category = category;
	}

	// success callback
	@Override
	public void onSuccess(int i, Header[] headers, byte[] bytes) {
		Log.d(TodoTaskActivity.TAG, "getTasks: " + bytes);
		Log.d(TodoTaskActivity.TAG, "getTasks category: " + category);

		JSONObject todoResponse;
		try {
			todoResponse = new JSONObject(new String(bytes));
			// tasks is replaced before refreshList is called, so the redraw works from the freshly
			// parsed tasks.
			activity.tasks = activity.parseTasks(todoResponse);
			activity.refreshList();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	// failure callback
	@Override
	public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
	}

	// hides the progress bar once the request is over
	@Override
	public void onFinish() {
		// Looked up on each finish rather than stored, so this handler keeps only the activity
		// reference.
		ProgressBar progress = (ProgressBar) activity.findViewById (R.id.progress_bar);
		progress.setVisibility(View.GONE);
		super.onFinish();
	}
}
