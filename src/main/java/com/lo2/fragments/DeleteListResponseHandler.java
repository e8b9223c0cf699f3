/*
 * Handles the server reply to deleting a to-do list. A progress dialog shows from onStart until
 * onFinish, which runs after either outcome. All three failure callbacks (string, JSON object,
 * JSON array) end in one generic error toast. Success removes the list from the view with
 * animation and publishes a notification for the removed item.
 */
package com.lo2.fragments;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.lo2.messenger.R;

import org.json.JSONArray;
import org.json.JSONObject;

class DeleteListResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {

    /**
     * Passed to removeWithAnimation, which elsewhere is called with an adapter position.
     */
    final int listId;
    final TodoListFragment fragment;

    /**
     * Null until onStart() runs; onFinish() dismisses it with no null check.
     */
    ProgressDialog dialog;

    DeleteListResponseHandler(TodoListFragment fragment, final int listId) {
        this.fragment = fragment;
        this.listId = listId;
    }

    @Override
    public void onStart() {
        // The two true flags make the dialog indeterminate and cancelable, so a back press can
        // close it while the request runs.
        dialog = ProgressDialog.show(fragment.getActivity(), null, "Deleting list...",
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
        // The value returned by removeWithAnimation is what gets published.
        fragment.publishNotification(fragment.removeWithAnimation(listId));
    }

    @Override
    public void onFinish() {
        dialog.dismiss();
    }
}
