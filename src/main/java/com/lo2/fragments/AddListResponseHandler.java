package com.lo2.fragments;

import cz.msebera.android.httpclient.Header;

import com.lo2.helpers.AppConfig;
import com.lo2.helpers.MessageCodec;
import com.lo2.list.TaskList;
import com.lo2.network.ListAction;

import org.json.JSONException;
import org.json.JSONObject;

class AddListResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

    final TodoListFragment fragment;

    final TaskList list;

    AddListResponseHandler(TodoListFragment fragment, final TaskList list) {
        this.fragment = fragment;
        this.list = list;
    }

    @Override
    public void onStart() {
        // The list goes to the top before the server replies; a failure goes to
        // onFailure.
        fragment.tasks.add(0, list);
        fragment.refreshView();
        super.onStart();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable throwable) {
        fragment.onFailure(list, ListAction.ADD_LIST);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
        final String response = new String(binaryData);

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject data = jsonObject.getJSONObject("data");
            // Stays 0 when the reply's data object has no last_updated key. A reply with no data
            // object makes getJSONObject throw, which ends in the catch below.
            long lastUpdated = 0;
            if (data.has("last_updated")) {
                lastUpdated = data.optLong("last_updated");
            }
            list.setLastUpdated(lastUpdated);
            String body = MessageCodec.buildTaskListMessage(fragment.listIdPrefix,
                    ListAction.ADD_LIST, null, list);

            AppConfig.sendPushNotification(fragment.app, body, list, "New list update");
        } catch (JSONException e) {
            // A malformed reply only logs the stack trace: the list stays in the view and no push
            // message is sent.
            e.printStackTrace();
        }
    }
}
