/*
 * Handles the server reply to updating a to-do list. A cancelable progress dialog is shown in
 * onStart and dismissed in onFinish, which runs after either outcome. Each of the three failure
 * callbacks ends in the same generic error toast. Success publishes a notification for the updated
 * list.
 */
package com.lo2.fragments;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.lo2.list.TaskList;
import com.lo2.messenger.R;

import org.json.JSONArray;
import org.json.JSONObject;

class UpdateListResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {

    final TodoListFragment fragment;
    final TaskList list;

    /**
     * Null until onStart() runs; onFinish() dismisses it with no null check.
     */
    ProgressDialog dialog;

    UpdateListResponseHandler(TodoListFragment fragment, final TaskList list) {
        this.fragment = fragment;
        this.list = list;
    }

    @Override
    public void onStart() {
        dialog = ProgressDialog.show(fragment.getActivity(), null, "Updating the list...",
                true, true);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // The JSON error body is dropped; only the string form shows the toast.
        onFailure(statusCode, headers, (String) null, throwable);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        onFailure(statusCode, headers, (String) null, throwable);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Publishes the list given at construction; nothing from the response body is used.
        fragment.publishNotification(list);
    }

    @Override
    public void onFinish() {
        dialog.dismiss();
    }
}
