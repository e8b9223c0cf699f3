package com.lo2.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lo2.helpers.ApiKeys;
import com.lo2.helpers.AppConfig;
import com.lo2.list.Task;
import com.lo2.list.TaskList;
import com.lo2.list.TaskStatus;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import localserver.BackendServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The lists tab's requests (TwyxtApi) against the backend replacement, read back by the parsers
 * the tab and the task screen use.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoListBackendTest {
    private static final String EMAIL = "lists@example.com";

    @Test
    public void aCreatedListAndTaskComeBackThroughTheParsers() throws Exception {
        BackendServer.start();
        BackendServer.reset();
        Context app = RuntimeEnvironment.getApplication();
        String userApi = app.getString(AppConfig.getHostResId(ApiKeys.API)) + app.getString(R.string.user_api);
        AppConfig.httpPost(userApi + "/signup", pairs("email", EMAIL, "password", "pw", "firstname", "Ann", "gender", "female"));
        JSONObject session = new JSONObject(AppConfig.httpPost(userApi + "/signin", pairs("email", EMAIL, "password", "pw")))
                .getJSONObject("data");
        String token = session.getString("access_token");
        String listId = session.getString("uuid") + "-1400000000";

        Reply created = new Reply();
        TwyxtApi.createTaskList(EMAIL, token, "Groceries", listId, created);
        created.await();
        Reply added = new Reply();
        TwyxtApi.createTask(EMAIL, token, listId, "Milk", added);
        String uri = new JSONObject(added.await()).getJSONObject("data").getString("uri");

        Reply lists = new Reply();
        TwyxtApi.retrieveTaskList(EMAIL, token, lists);
        ArrayList<TaskList> parsed = new TodoListFragment().parseTaskLists(new JSONObject(lists.await()));
        assertEquals(1, parsed.size());
        assertEquals(listId, parsed.get(0).getListId());
        assertEquals("Groceries", parsed.get(0).getListName());
        assertEquals(TaskStatus.NEEDS_ACTION, parsed.get(0).getStatus());
        assertEquals(1, parsed.get(0).getTotalCount());

        Reply tasks = new Reply();
        TwyxtApi.retrieveTask(EMAIL, listId, token, tasks);
        JSONArray data = new JSONObject(tasks.await()).getJSONArray("data");
        assertEquals(1, data.length());
        Task task = new Task(data.getJSONObject(0));
        assertEquals("Milk", task.getTitle());
        assertEquals(uri, task.getUri());
        assertEquals(TaskStatus.NEEDS_ACTION, task.getStatus());
    }

    private static List<NameValuePair> pairs(String... keyValues) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (int i = 0; i < keyValues.length; i += 2) {
            list.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
        }
        return list;
    }

    /** Keeps the body of a successful reply; the main looper runs until it is there. */
    static class Reply extends AsyncHttpResponseHandler {
        String body;
        boolean failed;

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            body = new String(responseBody);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            failed = true;
        }

        String await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (body == null && !failed && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("reply: " + body, body != null);
            return body;
        }
    }
}
