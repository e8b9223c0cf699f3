/*
 * Loads the user's to-do lists from the server into the list fragment. On success the JSON reply
 * is parsed into the fragment's tasks and cached on the application. It is then merged with the
 * local store once the tutorial has been shown, and wrapped in a fresh adapter set on the list
 * view. Failure writes only a debug log. onFinish hides the loading spinner after either outcome.
 */
package com.lo2.fragments;

import cz.msebera.android.httpclient.Header;

import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.lo2.identity.TwyxtPrefs;
import com.lo2.list.TaskListAdapter;
import com.lo2.messenger.R;

import org.json.JSONException;
import org.json.JSONObject;

class GetListsResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

    final TodoListFragment fragment;

    GetListsResponseHandler(TodoListFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
        // Logs the reply body if there is one, otherwise the error.
        Log.d(TodoListFragment.TAG, binaryData != null ? new String(binaryData) : String.valueOf(error));
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
        final String response = new String(binaryData);

        try {
            JSONObject jsonObject = new JSONObject(response);
            Log.d(TodoListFragment.TAG, "getLists: " + jsonObject);

            fragment.tasks = fragment.parseTaskLists(jsonObject);
            // Cache lists on the app.
            fragment.app.setTodoLists(fragment.tasks);

            // reloadFromStore runs only after the list tutorial has been shown, and always before
            // the adapter is built.
            if (TwyxtPrefs.isListTutorialShown(fragment.app)) {
                fragment.reloadFromStore();
            }

            // The new adapter replaces any earlier one, so later code reaching
            // fragment.taskAdapter uses this one.
            fragment.taskAdapter = new TaskListAdapter(fragment.app, fragment.tasks,
                    fragment.needsActionMenu,
                    fragment.completedMenu);
            fragment.listView.setAdapter(fragment.taskAdapter);
            fragment.taskAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinish() {
        // Hide loading spinner
        ((ProgressBar) fragment.rootView.findViewById(R.id.progress_bar)).setVisibility(View.GONE);
    }
}
