/*
 * Performs one task-list or task operation against the API. A setParamsFor* call stores the inputs
 * and chooses a ListAction, execute runs sendRequest off the UI thread to post or get form
 * parameters, and onPostExecute hands the JSON text to handleResponse. On failure handleResponse
 * shows a toast; on success it sends push messages built by MessageCodec, merges lists or tasks
 * into the LifeOfTwo application, and reports through the task-level Listener or the list-level
 * TaskListener. Both phases share the fields, so a setter must run before execute. Categories
 * containing "localTaskUri" skip the network and get a synthetic ok reply.
 */
package com.lo2.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lo2.base.LifeOfTwo;
import com.lo2.e.message.TodoAction;
import com.lo2.e.message.TodoMessage;
import com.lo2.helpers.AddressResolver;
import com.lo2.helpers.ApiKeys;
import com.lo2.helpers.AppConfig;
import com.lo2.helpers.BuildType;
import com.lo2.helpers.DateHelper;
import com.lo2.helpers.MessageCodec;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.list.Task;
import com.lo2.list.TaskList;
import com.lo2.list.TaskStatus;
import com.lo2.messenger.R;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskRequest extends AsyncTask<Void, Void, String> {
   private static final String TAG = TaskRequest.class.getSimpleName();

   /**
    * Chosen by the setParamsFor* call. It selects the parameters, the endpoint and the response
    * branch.
    */
   private ListAction action;
   /**
    * Assigned in sendRequest and then read by handleResponse, which therefore relies on the
    * background phase having run first.
    */
   private LifeOfTwo app;

   private Context context;
   private TaskListener taskListener;
   private TodoAction todoAction;
   private String userUuid, email;
   private TaskList taskList;

   /**
    * Task-level callbacks used by ADD_TASK and EDIT_TASK. The list-level actions report through
    * taskListener instead.
    */
   private Listener listener;
   private String summary;
   private String uri, category;
   private long timestamp;
   private TaskStatus status;

   @Override
   protected String doInBackground(Void... params) {
      // Runs on the background thread. Its result, possibly null, is passed to onPostExecute.
      return sendRequest();
   }

   @Override
   protected void onPostExecute(String content) {
      // Runs on the UI thread. handleResponse decides success or failure from the text alone.
      handleResponse(content);
   }

   public TaskRequest() {
   }

   /**
    * Sets up EDIT_TASK. category is taken from the list's id, so list must be non-null. The method
    * returns this, so the call can be chained into execute.
    */
   public TaskRequest setParamsForEditTask(Context context, TaskStatus status, String uri, String summary, long timestamp,
                                           String email, TaskList list, TodoAction todoAction, Listener listener) {
      this.context = context;
      this.status = status;
      this.uri = uri;
      this.summary = summary;
      this.email = email;
      taskList = list;
      this.category = list.getListId();
      this.todoAction = todoAction;
      this.listener = listener;
      this.timestamp = timestamp;

      this.action = ListAction.EDIT_TASK;
      return this;
   }

   /**
    * Instructs the asynctask to fetch lists belonging to the user.
    */
   public TaskRequest setParamsForGetLists(Context context, String userUuid, TaskListener taskListener) {
      this.context = context;
      this.userUuid = userUuid;
      this.taskListener = taskListener;
      // Chooses the thread-list request, which the GET_LISTS_OLD branch answers, not GET_LISTS.
      this.action = ListAction.GET_LISTS_OLD;
      return this;
   }

   /**
    * Sets up EDIT_LIST. taskList supplies the id, name and status that sendRequest posts.
    */
   public TaskRequest setParamsForEditList(Context context, String email, TaskList list, TodoAction todoAction, TaskListener taskListener) {
      this.context = context;
      this.email = email;
      taskList = list;
      this.taskListener = taskListener;
      this.action = ListAction.EDIT_LIST;
      this.todoAction = todoAction;
      return this;
   }

   protected String sendRequest(Void... params) {
      app = (LifeOfTwo) context.getApplicationContext();
      List<NameValuePair> nvps = new ArrayList<NameValuePair>();
      String version;
      try {
         // The installed package's versionName is sent as client_version. If the package is not
         // found, "?" is sent instead.
         version = String.valueOf(context.getPackageManager().getPackageInfo("com.lo2.messenger", 0).versionName);
      }
      catch (PackageManager.NameNotFoundException e) {
         version = "?";
         e.printStackTrace();
      }
      nvps.add(new BasicNameValuePair("client_version", version));
      // Every request carries the client version and the application's access token ahead of the
      // action-specific fields.
      nvps.add(new BasicNameValuePair("access_token", app.getAccessToken()));
      String content = null;

      // action must have been set by a setter, because a null action throws here.
      Log.d(TAG, action.name());

      switch (action) {
         case ADD_LIST:{
            nvps.add(new BasicNameValuePair("category", taskList.getListId()));
            nvps.add(new BasicNameValuePair("email", email));
            nvps.add(new BasicNameValuePair("listname", taskList.getListName()));
            // A null result from the HTTP helper is later treated by handleResponse as a
            // connection error.
            content = AppConfig.httpPost(buildUrl(action), nvps);
         }
         break;

         case ADD_TASK: {
            // category must be non-null. The synthetic reply below takes handleResponse's success
            // branch, where the local Task is built.
            if (category.contains("localTaskUri")) {
               // local todo task, answer with an ok status without a request
               content = "{\"status\":\"ok\"}";
            } else {
               nvps.add(new BasicNameValuePair("category", category));
               nvps.add(new BasicNameValuePair("email", email));
               nvps.add(new BasicNameValuePair("summary", summary));
               content = AppConfig.httpPost(buildUrl(action), nvps);
            }
         }
         break;

         case EDIT_LIST:{
            nvps.add(new BasicNameValuePair("category", taskList.getListId()));
            nvps.add(new BasicNameValuePair("email", email));
            nvps.add(new BasicNameValuePair("listname", taskList.getListName()));
            int statusVal;
            // Maps the list status to the server's numbers: NEEDS_ACTION 1, COMPLETED 2, CANCELLED
            // 3. A completed list therefore posts status=2, and any other value throws.
            switch (taskList.getStatus()) {
                case NEEDS_ACTION:
                    statusVal = 1;
                    break;
                case COMPLETED:
                    statusVal = 2;
                    break;
                case CANCELLED:
                    statusVal = 3;
                    break;
                default:
                    throw new NullPointerException("Status cannot be null.");
            }
            nvps.add(new BasicNameValuePair("status", String.valueOf(statusVal)));
            content = AppConfig.httpPost(buildUrl(action), nvps);
         }
         break;

         case DELETE_LIST:{
            Log.v("task_uri", taskList.getListId());
            nvps.add(new BasicNameValuePair("email", email));
            nvps.add(new BasicNameValuePair("category", taskList.getListId()));
            content = AppConfig.httpPost(buildUrl(action), nvps);
         }
         break;

         case EDIT_TASK:{
            if (category.contains("localTaskUri")) {
               // local todo task, answer with an ok status without a request
               content = "{\"status\":\"ok\"}";
            } else {
               // The uri alone identifies the task for an edit; category is not posted.
               nvps.add(new BasicNameValuePair("uri", uri));

               int statusVal;
               // Uses the same number mapping as for lists, taken from the status field.
               switch (status) {
                  case NEEDS_ACTION:
                     statusVal = 1;
                     break;
                  case COMPLETED:
                     statusVal = 2;
                     break;
                  case CANCELLED:
                     statusVal = 3;
                     break;
                  default:
                     throw new NullPointerException("Status cannot be null.");
               }
               nvps.add(new BasicNameValuePair("status", String.valueOf(statusVal)));
               nvps.add(new BasicNameValuePair("summary", summary));
               nvps.add(new BasicNameValuePair("email", email));
               content = AppConfig.httpPost(buildUrl(action), nvps);
            }
         }
         break;

         case GET_LISTS:{
            nvps.add(new BasicNameValuePair("email", email));
            content = AppConfig.httpGet(buildUrl(action), nvps);
         }
         break;

         case GET_LISTS_OLD:{
            nvps.add(new BasicNameValuePair("type", "todo"));
            nvps.add(new BasicNameValuePair("includeLatestMessage", "true"));
            nvps.add(new BasicNameValuePair("uuid", userUuid));
            content = AppConfig.httpGet(buildUrl(action), nvps);
         }
         break;
         case GET_TASKS: {
            nvps.add(new BasicNameValuePair("category", category));
            nvps.add(new BasicNameValuePair("email", email));
            content = AppConfig.httpGet(buildUrl(action), nvps);
         }
         break;
         default:{
            throw new NullPointerException("Request type cannot be null. Call setParamsFor* first before executing the task.");
         }
      }

      return content;
   }

   /**
    * Pass null to indicate error related to connectivity
    */
   protected void handleResponse(String content) {
      // A parse failure also leaves response null, so malformed JSON gets the same connection
      // error and failure callbacks as no reply at all.
      Log.d(TAG, content == null ? "NULL" : content);
      JSONObject response = null;
      try {
         if (content != null) {
            response = new JSONObject(content);
         }

      }
      catch (JSONException e) {
         e.printStackTrace();
      }

      String data = null;
      // Only ADD_TASK, EDIT_TASK, ADD_LIST and EDIT_LIST report this failure to a listener. Other
      // actions only show the toast.
      if (response == null) {
         showError(context.getString(R.string.error_connection));

         if (action == ListAction.ADD_TASK && listener != null) {
            // A failed add is reported through onTaskDeleted with the summary, since no uri exists
            // for the task yet.
            listener.onTaskDeleted(summary);
         }

         if (action == ListAction.EDIT_TASK && listener != null) {
            listener.onTaskActionFailed(uri, todoAction);
         }

         if (action == ListAction.ADD_LIST && taskListener != null) {
            taskListener.onFailure(taskList, action);
         }

         if (action == ListAction.EDIT_LIST && taskListener != null) {
            taskListener.onFailure(taskList, action);
         }
      }
      else {
         if (response.optString("server_message", null) != null) {
         }
         // optString gives "" for a missing status, so any reply whose status is not "ok" in some
         // letter case counts as a server error. Only EDIT_TASK and EDIT_LIST get failure
         // callbacks on this path.
         if (!response.optString("status").equalsIgnoreCase("ok")) {
            String error = response.optString("error");
            showError(context.getString(R.string.error_generic));

            if (action == ListAction.EDIT_TASK && listener != null) {
               listener.onTaskActionFailed(uri, todoAction);
            }

            if (action == ListAction.EDIT_LIST && taskListener != null) {
               taskListener.onFailure(taskList, action);
            }
         }
         else {
            // Reloads userUuid from the stored preferences. It becomes the sender id in each
            // MessageCodec message below.
            userUuid = TwyxtPrefs.getUserUuid(app);
            switch (action) {
               case ADD_LIST: {
                  try {
                     long lastUpdated = 0;
                     // A missing data object throws JSONException, which skips the push.
                     // last_updated defaults to 0 when absent. No listener is told of success.
                     JSONObject dataJson = response.getJSONObject("data");
                     if(dataJson.has("last_updated")) {
                        lastUpdated = dataJson.optLong("last_updated");
                     }

                     taskList.setLastUpdated(lastUpdated);
                     String cryptClear = MessageCodec.buildTaskListMessage(userUuid, ListAction.ADD_LIST, null, taskList);
                     AppConfig.sendPushNotification(context, cryptClear, taskList, "New list update");
                  }
                  catch (JSONException e) {
                     e.printStackTrace();
                  }
               }
               break;

               case ADD_TASK: {
                  if (category.contains("localTaskUri")) {
                     // A local task gets the id "localTaskUri" plus the summary; for example, the
                     // summary "milk" gives "localTaskUrimilk". No push is sent, and listener must
                     // be non-null here.
                     Task task = new Task(summary, "localTaskUri" + summary, timestamp);
                     task.setListId(category);
                     this.listener.onTaskUpdated(task);
                  } else {
                     try {
                        // The server's uri becomes the task's identity. Without it,
                        // onTaskDeleted fires and no message is sent.
                        data = response.getJSONObject("data").getString("uri");
                        Task task = new Task(summary, data, timestamp);
                        task.setListId(category);
                        String cryptClear = MessageCodec.buildTaskListMessage(userUuid, ListAction.ADD_TASK, null, taskList, task);
                        AppConfig.sendPushNotification(context, cryptClear);

                        this.listener.onTaskUpdated(task);
                     } catch (JSONException e) {
                        this.listener.onTaskDeleted(summary);
                        e.printStackTrace();
                     }
                  }
               } break;

               case EDIT_LIST: {
                  String cryptClear = MessageCodec.buildTaskListMessage(userUuid, ListAction.EDIT_LIST, todoAction, taskList);
                  AppConfig.sendPushNotification(context, cryptClear);
               }
               break;

               case DELETE_LIST: {
                  String cryptClear = MessageCodec.buildTaskListMessage(userUuid, ListAction.DELETE_LIST, null, taskList);
                  AppConfig.sendPushNotification(context, cryptClear);
               }
               break;

               case EDIT_TASK: {
                  if (category.contains("localTaskUri")) {
                     // A local edit reports the original uri and sends no push.
                     Task task = new Task(summary, uri, timestamp);
                     task.setStatus(status);
                     this.listener.onTaskActionSuccess(uri, todoAction);
                  }
                  else {
                     try {
                        data = response.getJSONObject("data").getString("uri");
                        Task task = new Task(summary, data, timestamp);
                        task.setStatus(status);
                        String cryptClear = MessageCodec.buildTaskListMessage(userUuid, ListAction.EDIT_TASK, todoAction, taskList, task);
                        AppConfig.sendPushNotification(context, cryptClear);
                        // A remote edit reports the uri the server returned rather than the
                        // requested one. A reply without data.uri produces no callback at all.
                        this.listener.onTaskActionSuccess(data, todoAction);
                     } catch (JSONException e) {
                        e.printStackTrace();
                     }
                  }
               }
               break;

               case GET_LISTS: {

                  try{
                     // Each entry of data.tasklists becomes a TaskList with its counts, status and
                     // last-updated time, filled with tasks parsed from iCalendar text.
                     JSONObject getData = response.optJSONObject("data");
                     Log.d(TAG, "getData: " + getData);
                     JSONArray getListOfTasks = getData.getJSONArray("tasklists");
                     Log.d(TAG, "getListOfTasks: " + getListOfTasks);

                     boolean refetch = false;

                     int taskListsCount = getListOfTasks.length();

                     for (int i = 0; i < taskListsCount; i++) {
                        JSONObject taskListJson = getListOfTasks.getJSONObject(i);
                        String taskListName = taskListJson.optString("displayname");
                        String taskListCategory = taskListJson.optString("category");
                        long taskListCreatedAt = taskListJson.optLong("created_at");
                        TaskStatus taskListStatus = TaskStatus.fromValue(taskListJson.optString("status"));
                        int taskListTotalCount = taskListJson.optInt("task_count");
                        int taskListCompletedCount = taskListJson.optInt("task_completed");
                        long lastUpdated = taskListJson.optLong("last_updated");


                        TaskList taskListObj = new TaskList(taskListName, taskListCategory, taskListCreatedAt);
                        taskListObj.setStatus(taskListStatus);
                        taskListObj.setTotalCount(taskListTotalCount);
                        taskListObj.setCompletedCount(taskListCompletedCount);
                        taskListObj.setLastUpdated(lastUpdated);

                        JSONArray taskJson = taskListJson.optJSONArray("tasks");
                        if (taskJson != null) {

                           int taskSize = taskJson.length();

                           for (int j = 0; j < taskSize; j++) {
                              JSONObject jsonTask = taskJson.getJSONObject(j);
                              // Each task's iCalendar text sits at propstat.prop.caldata and its
                              // uri at propstat.prop.uri. The VTODO component supplies SUMMARY and
                              // STATUS.
                              String caldav = jsonTask.getJSONObject("propstat").getJSONObject("prop").getString("caldata");
                              StringReader stringReader = new StringReader(caldav);
                              CalendarBuilder builder = new CalendarBuilder();

                              Calendar calendar = null;
                              try {
                                 calendar = builder.build(stringReader);
                              }
                              catch (IOException e) {
                                 e.printStackTrace();
                              }
                              catch (ParserException e) {
                                 e.printStackTrace();
                              }
                              Component calendarTask = calendar.getComponent("VTODO");
                              System.out.println("Properties: " + calendarTask.getProperty("STATUS").getValue().toString());
                              // These locals shadow the summary, status and uri fields, which stay
                              // unchanged.
                              String summary = calendarTask.getProperty("SUMMARY").getValue();
                              TaskStatus status = TaskStatus.fromValue(calendarTask.getProperty("STATUS").getValue());
                              String uri = jsonTask.getJSONObject("propstat").getJSONObject("prop").getString("uri");

                              Task task = new Task(summary, uri);
                              task.setStatus(status);
                              task.setListId(taskListCategory);
                              taskListObj.addTask(task);
                           }

                        }

                        // Each list is merged into the application as soon as it is built, so
                        // lists before a failing entry stay merged if a later one throws
                        // JSONException.
                        app.mergeTodoList(taskListObj, false, false, false, false, false);

                        // A name that is null or the text "null" triggers one follow-up request
                        // after the loop, not one request per list.
                        if (taskListName == null || taskListName.equals("null")) {
                           refetch = true;
                        }
                     } // end of task list for loop

                     if (refetch) {
                        // The follow-up is a GET_LISTS_OLD request. It uses the uuid from the
                        // "Twyxt" preferences (empty if unset) and the same taskListener.
                        SharedPreferences sharedPref = context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
                        userUuid = sharedPref.getString("userUUID", "");
                        new TaskRequest().setParamsForGetLists(context, userUuid, taskListener).execute();
                     }
                  } catch (
                        JSONException e) {
                     e.printStackTrace();
                  }

                  // Runs even after a JSONException and passes the taskList field as it stands.
                  if(taskListener != null) {
                     taskListener.onSuccess(taskList, action);
                  }
               }
               break;

               case GET_LISTS_OLD: {

                  try{
                     JSONObject lastMessage;
                     JSONObject getData = response.optJSONObject("data");
                     if (getData != null) {
                        // data maps each thread key to its latest message. The message's body,
                        // ownerJid and optional withJid feed MessageCodec.parseTodoMessage.
                        Iterator<String> iter = getData.keys();
                        while(iter.hasNext()){
                           String key = iter.next();
                           lastMessage = getData.getJSONObject(key);
                           String body = lastMessage.getString("body");

                           try {
                              // decrypt message body
                              body = AddressResolver.decryptValue(context, body);
                              Log.i(TAG, "DECRYPTED BODY received.");
                           }
                           catch (Exception e) {
                              // When decryption fails, the body stays as received and is still
                              // parsed. The failure is logged only in PROD builds.
                              if (com.lo2.base.AppConfig.ENVIRONMENT == BuildType.PROD) {
                                 Log.d(TAG, "Failed decrypting message.");
                              }
                           }

                           TodoMessage message = MessageCodec.parseTodoMessage(body, key, lastMessage.getString("ownerJid"),
                                 lastMessage.optString("withJid"));

                           if (message != null) {
                              TaskList taskListObj = message.getList();
                              // If addTodoList returns true and the stored lists then hold one
                              // with the same id, the method returns at once. Later keys are not
                              // processed and onSuccess is not called.
                              if(app.addTodoList(taskListObj)) {
                                 Log.v("listname:", taskListObj.getListName());

                                 Collection<TaskList> lists = app.getTodoLists();
                                 for (TaskList listItem : lists) {
                                    if (listItem.getListId().equals(taskListObj.getListId())) {
                                       // stop processing without notifying the listener
                                       return;
                                    }
                                 }
                              }

                           }

                        }
                     }
                     else {
                        // no data: the listener is not notified
                        return;
                     }
                  }
                  catch (JSONException e) {
                     e.printStackTrace();
                  }

                  // Reached when every key was processed or JSON parsing threw. The listener gets
                  // null instead of a list.
                  if (taskListener != null) {
                     taskListener.onSuccess(null, action);
                  }
               }
               break;

               case GET_TASKS: {
                  try {
                     // data maps each task uri to an object holding summary, status and a caldav
                     // block that contains the timestamp.
                     JSONObject getData = response.getJSONObject("data");
                     Iterator<String> iter = getData.keys();
                     while(iter.hasNext()) {
                        String uri = iter.next();
                        JSONObject jsonTask = getData.getJSONObject(uri);
                        String summary = jsonTask.getString("summary");
                        TaskStatus status = TaskStatus.fromValue(jsonTask.getString("status"));
                        String tempTimestamp = jsonTask.getJSONObject("caldav").toString();
                        // Takes the 16 characters after "DTSTAMP:" (8 is that marker's length).
                        // That is exactly the width of the pattern below: 8 date digits, T, 6 time
                        // digits and Z. If the marker is missing, indexOf gives -1 and the slice
                        // covers indices 7 to 23 instead.
                        tempTimestamp = tempTimestamp.substring(tempTimestamp.indexOf("DTSTAMP:") + 8, tempTimestamp.indexOf("DTSTAMP:") + 8 + 16);
                        Log.v(TAG, "time: " + tempTimestamp);
                        DateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'kkmmss'Z'");
                        long t = 0;
                        try {
                           Date date = formatter.parse(tempTimestamp);
                           t = date.getTime();
                        }
                        catch (ParseException e) {
                           // A stamp that cannot be parsed falls back to the server time from
                           // DateHelper.
                           t = DateHelper.getServerTime();
                           e.printStackTrace();
                        }

                        Task task = new Task(summary, uri, t);
                        task.setListId(category);
                        task.setStatus(status);

                        // Tasks are merged one at a time, so those before a failing entry stay
                        // merged.
                        app.mergeTodoTask(task, false, false, false, true);
                     }
                  } catch (JSONException e) {
                     e.printStackTrace();
                  }

                  if(app.getTodoActivity() != null && app.getTodoActivity().getListId().equals(category)) {
                     app.getTodoActivity().refresh();
                  }

               }
               break;
            }
         }
      }
   }


   /**
    * Joins the API host resource, an API prefix resource and the endpoint name. List actions use
    * task_list_api, task actions use task_api, and GET_LISTS_OLD uses user_api; for example,
    * GET_LISTS_OLD maps to host + user_api + "/lo2Archive/getThreadList".
    */
   private String buildUrl(ListAction action) {
      String url;
      if (action == ListAction.GET_LISTS) {
         url = context.getString(AppConfig.getHostResId(ApiKeys.API)) + context.getString(R.string.task_list_api) + "/retrieveTaskList";
      }
      else if (action == ListAction.EDIT_LIST){
         url = context.getString(AppConfig.getHostResId(ApiKeys.API)) + context.getString(R.string.task_list_api) + "/updateTaskList";
      }
      else if (action == ListAction.DELETE_LIST){
         url = context.getString(AppConfig.getHostResId(ApiKeys.API)) + context.getString(R.string.task_list_api) + "/deleteTaskList";
      }
      else if(action == ListAction.GET_LISTS_OLD) {
         url = context.getString(AppConfig.getHostResId(ApiKeys.API)) + context.getString(R.string.user_api) + "/lo2Archive/getThreadList";
      }
      else if(action == ListAction.ADD_LIST) {
         url = context.getString(AppConfig.getHostResId(ApiKeys.API)) + context.getString(R.string.task_list_api) + "/createTaskList";
      }
      else if(action == ListAction.ADD_TASK) {
         url = context.getString(AppConfig.getHostResId(ApiKeys.API)) + context.getString(R.string.task_api) + "/createTask";
      }
      else if(action == ListAction.GET_TASKS) {
         url = context.getString(AppConfig.getHostResId(ApiKeys.API)) + context.getString(R.string.task_api) + "/retrieveTask";
      }
      else if(action == ListAction.EDIT_TASK) {
         url = context.getString(AppConfig.getHostResId(ApiKeys.API)) + context.getString(R.string.task_api) + "/updateTask";
      }
      else {
         url = context.getString(AppConfig.getHostResId(ApiKeys.API)) + context.getString(R.string.task_api) + "/task";
      }
      return url;
   }

   /**
    * Called from handleResponse, which runs in onPostExecute on the UI thread, as Toast needs.
    */
   private void showError(String message){
      Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
   }
}
