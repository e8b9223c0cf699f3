package com.lo2.fragments;

import android.content.Context;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lo2.network.TwyxtApi;
import com.lo2.network.ListAction;
import com.lo2.network.TaskListener;
import com.lo2.network.TaskRequest;
import com.lo2.base.LifeOfTwo;
import com.lo2.base.TabBadgeManager;
import com.lo2.list.TaskList;
import com.lo2.list.TaskListAdapter;
import com.lo2.list.TaskStatus;
import com.lo2.messenger.R;
import com.lo2.e.message.TodoAction;
import com.lo2.identity.TwyxtPrefs;
import com.veltazo.ui.ActionPopupBar;
import com.veltazo.ui.ItemSelectedListener;
import com.veltazo.ui.SwipeDirection;
import com.veltazo.ui.SwipeableListView;
import com.lo2.helpers.DateHelper;
import com.lo2.helpers.AppConfig;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.helpers.WindowUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodoListFragment extends Fragment implements TaskListener, ItemSelectedListener {
    final static String TAG = TodoListFragment.class.getSimpleName();
    View rootView;
    LifeOfTwo app;
    /**
     * The stored email and access token are read once in onCreateView; deleteTask and
     * deleteTaskOnServer read them from preferences again instead.
     */
    private String apiKey;
    private String apiSecret;
    SwipeableListView listView;
    /**
     * Read from the application; revertTask and ADD_LIST failures change it directly, and a new
     * adapter is built over it each time the tab is shown.
     */
    ArrayList<TaskList> tasks;
    TaskListAdapter taskAdapter;
    ActionPopupBar needsActionMenu;
    ActionPopupBar completedMenu;
    /**
     * The user's UUID, used as the first part of every list id that createTaskList makes.
     */
    String listIdPrefix;
    private Timer refreshTimer;
    private TimerTask refreshTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_todo_list, container, false);

        View md = getActivity().findViewById(android.R.id.content);
        md.getRootView().setDrawingCacheEnabled(false);

        app = (LifeOfTwo) getActivity().getApplicationContext();

        apiKey = TwyxtPrefs.getUserEmail(app);
        apiSecret = TwyxtPrefs.getAccessToken(app);
        listIdPrefix = TwyxtPrefs.getUserUuid(app);

        // Requested before the list view and adapter below exist; the response goes to
        // GetListsResponseHandler.
        refreshTaskLists();

        // Each call builds a new menu, whatever menu is passed in.
        needsActionMenu = createSwipeMenu(needsActionMenu, TaskStatus.NEEDS_ACTION);
        completedMenu = createSwipeMenu(completedMenu, TaskStatus.COMPLETED);
        listView = (SwipeableListView) rootView.findViewById(R.id.todo_list);
        listView.addFooterView(new View(app));

        tasks = app.getTodoLists();
        taskAdapter = new TaskListAdapter(app, tasks, needsActionMenu, completedMenu);
        listView.setAdapter(taskAdapter);

        final EditText todoList = (EditText) rootView.findViewById(R.id.todo_add_list);
        // Focus changes and the done key on the add field go to these listeners;
        // onClickOutsideKeyboard clears this focus.
        todoList.setOnFocusChangeListener(new FocusCommitListener(this));
        todoList.setOnEditorActionListener(new DoneEditorActionListener(this));
        todoList.getBackground().setColorFilter(Color.parseColor("#CCCCCC"), PorterDuff.Mode.MULTIPLY);

        listView.setOnItemClickListener(new TodoItemClickListener(this));

        return rootView;
    }

    final void refreshTaskLists() {
        TwyxtApi.retrieveTaskList(apiKey, apiSecret, new GetListsResponseHandler(this));
    }

    /**
     * tasks is re-read after the tutorial list is added; only onHiddenChanged builds an adapter
     * over the new reference.
     */
    final void reloadFromStore() {
        app.addTutorialList();
        tasks = app.getTodoLists();
    }

    /**
     * A missing data or tasklists entry yields an empty list; a non-object element throws
     * JSONException to the caller, and the order follows the array.
     */
    ArrayList<TaskList> parseTaskLists(JSONObject objResult) throws JSONException {
        ArrayList<TaskList> taskLists = new ArrayList<TaskList>();
        JSONObject dataObj = objResult.optJSONObject("data");
        if (dataObj != null) {
            JSONArray taskListArray = dataObj.optJSONArray("tasklists");
            if (taskListArray != null) {
                for (int i = 0; i < taskListArray.length(); i++) {
                    TaskList task = new TaskList(taskListArray.getJSONObject(i));
                    taskLists.add(task);
                }
            }
        }

        return taskLists;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // A new adapter picks up a tasks reference that reloadFromStore has replaced.
            if (tasks != null) {
                taskAdapter = new TaskListAdapter(app, tasks, needsActionMenu, completedMenu);
                listView.setAdapter(taskAdapter);
                taskAdapter.notifyDataSetChanged();
            }

            taskAdapter.notifyDataSetChanged();

            TabBadgeManager.resetThirdTab();
            scheduleRefresh(20.0);
        }
    }

    /**
     * The local TaskList is built before the request and handed to AddListResponseHandler. If the
     * add fails, onFailure removes it again.
     */
    void createTaskList(String taskListName) {
        // If the prefix is U and the seconds text is 1500000000, the id is U-1500000000;
        // lastUpdated uses epoch seconds, while the creation time comes from server time.
        String taskListId = listIdPrefix + "-" + DateHelper.getEpochSecondsText();
        final TaskList taskList = new TaskList(taskListName, taskListId, DateHelper.getServerTime());
        taskList.setLastUpdated(DateHelper.getEpochSeconds());

        TwyxtApi.createTaskList(apiKey, apiSecret, taskListName, taskListId,
                new AddListResponseHandler(this, taskList));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, int id) {
        // These ids match those given to addItem in createSwipeMenu: 1 asks to complete and 2 asks
        // to delete, and the position is passed to each confirm listener.
        switch (id) {
        case 1:
            AlertDialog dlgDone = new AlertDialog.Builder(getActivity()).setMessage(R.string.todo_complete)
                    .setPositiveButton("Ok", new CompleteListConfirmListener(this, position))
                    .setNegativeButton(R.string.cancel, new DismissDialogListener(this)).show();
            break;
        case 2:
            AlertDialog dlg = new AlertDialog.Builder(getActivity()).setMessage(R.string.todo_delete)
            .setPositiveButton("Ok", new DeleteOrRemoveListListener(this, position))
            .setNegativeButton(R.string.cancel, new CancelDialogListener(this)).show();
            break;
        default:
            break;
        }
    }

    private void markCompleted(TaskList list) {
        list.setStatus(TaskStatus.COMPLETED);
        list.markAllCompleted();
        // Resets the creation time to server time as well as the statuses, then redraws; it is
        // used both for local completion and for TASKLIST_COMPLETED broadcasts, which send no
        // request.
        list.setCreationTime(DateHelper.getServerTime());

        taskAdapter.notifyDataSetChanged();
    }

    /**
     * Completes the list at once and saves status COMPLETED on the server, which also tells the
     * partner (TASKLIST_COMPLETED). A failure comes back to onFailure, which reopens the list.
     */
    void completeList(TaskList list) {
        markCompleted(list);
        // Passing this as the TaskListener routes the result to onSuccess or onFailure.
        new TaskRequest().setParamsForEditList(app, apiKey, list, TodoAction.COMPLETED, this).execute();
    }

    /**
     * Tells the partner about a list whose update the server accepted: the message onSuccess
     * builds for EDIT_LIST.
     */
    void publishNotification(TaskList list) {
        onSuccess(list, ListAction.EDIT_LIST);
    }

    /**
     * Called once the lists tab has been shown for the given time: the lists marked new (red
     * corner) count as seen.
     */
    void dismissNotification(double seconds) {
        Log.d(TAG, "Lists seen for " + seconds + " s");
        for (TaskList list : tasks) {
            list.setSelected(false);
        }
        taskAdapter.notifyDataSetChanged();
    }

    TaskList removeWithAnimation(int position) {
        TaskList cancelled = taskAdapter.getListAt(position);

        // CANCELLED is set before the row leaves, so an EDIT_LIST success sends CANCEL and an
        // EDIT_LIST failure puts the list back through revertTask.
        cancelled.setStatus(TaskStatus.CANCELLED);

        Animation anim = AnimationUtils.loadAnimation(app, android.R.anim.slide_out_right);
        anim.setDuration(500);
        // getChildAt counts only visible rows: position 5 with no header and first visible
        // position 3 gives child 2. An off-screen row has no child, so it is removed without
        // animation.
        int childIndex = position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition();
        if (position < listView.getCount() && listView.getChildAt(childIndex) != null) {
            listView.getChildAt(childIndex).startAnimation(anim);
        }

        // remove the item once the animation has finished
        if (position < taskAdapter.getCount()) {
            Handler handler = new Handler();
            // The Handler is bound to the calling thread's looper, so this must run on a thread
            // that has one, such as the UI thread; removal waits for the 500 ms animation.
            handler.postDelayed(new RemoveItemRunnable(this, position), anim.getDuration());
        }

        return cancelled;
    }

    void deleteTask(int position) {
        String apiKey = TwyxtPrefs.getUserEmail(app);
        String apiSecret = TwyxtPrefs.getAccessToken(app);
        // The list id is read at request time; DeleteListResponseHandler receives the position,
        // not the list.
        String taskListId = taskAdapter.getListAt(position).getListId();
        TwyxtApi.deleteTaskList(apiKey, taskListId, apiSecret, new DeleteListResponseHandler(this, position));
    }

    private void deleteTaskOnServer(TaskList taskListToDeleteOnserver) {
        // Sends an update carrying the list's id and current name; UpdateListResponseHandler
        // receives the list itself.
        TwyxtApi.updateTaskList(TwyxtPrefs.getUserEmail(app), taskListToDeleteOnserver.getListId(),
                taskListToDeleteOnserver.getListName(), TwyxtPrefs.getAccessToken(app),
                new UpdateListResponseHandler(this, taskListToDeleteOnserver));
    }

    private ActionPopupBar createSwipeMenu(ActionPopupBar menu, TaskStatus status) {
        menu = new ActionPopupBar(app);
        menu.setItemSelectedListener(this);
        menu.setOpenInterpolator(new EaseOutCubicInterpolator(this));
        menu.setCloseInterpolator(new EaseInCubicInterpolator(this));

        // Padding of 5 dp on each side, converted to pixels for this screen.
        int paddingPx = WindowUtils.dpToPx(app, 5.0f);
        menu.setContainerBackground(getResources().getDrawable(R.drawable.square_background));
        menu.setContainerPadding(paddingPx, paddingPx, paddingPx, paddingPx);

        menu.setAnimationDuration(700);
        menu.setItemWidth(WindowUtils.dpToPx(app, 30));
        menu.setItemHeight(WindowUtils.dpToPx(app, 50));
        menu.setClickable(true);
        menu.setSwipeDirection(SwipeDirection.RIGHT);
        // only open lists get the complete action
        if (status == TaskStatus.NEEDS_ACTION) {
            menu.addItem(1, R.string.todo_complete, android.R.drawable.ic_menu_edit);
        }
        menu.addItem(2, R.string.todo_delete, android.R.drawable.ic_menu_delete);

        return menu;
    }

    public void refreshView() {
        // runOnUiThread lets timer and network callbacks ask for a redraw from any thread; when
        // called on the UI thread it runs at once.
        getActivity().runOnUiThread(new NotifyDataSetChangedRunnable(this));
    }

    public void onClickOutsideKeyboard(View v) {
        WindowUtils.toggleKeyboard(app, false, v);
        View et = getActivity().findViewById(R.id.todo_add_list);
        // Clearing focus reaches the FocusCommitListener set on this field in onCreateView.
        et.clearFocus();
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(app, getString(R.string.flurryAPIKey));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(app);
        // Stops the ticks while the fragment is not visible; onHiddenChanged starts them again.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    public void onClickPlus() {
        View et = rootView.findViewById(R.id.todo_add_list);
        et.requestFocus();
        WindowUtils.toggleKeyboard(getActivity(), true, et);
    }

    @Override
    public void onSuccess(TaskList list, ListAction action) {
        // The UUID comes from the userUUID key in the Twyxt shared preferences, not from
        // listIdPrefix.
        String userUUID = app.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).getString("userUUID", null);

        switch (action) {
        case EDIT_LIST:
            // Only EDIT_LIST sends a push: a cancelled list is announced as CANCEL, and any other
            // status as COMPLETE.
            if (list.getStatus() == TaskStatus.CANCELLED) {
                AppConfig.sendPushNotification(app, MessageCodec.buildTaskListMessage(userUUID, ListAction.EDIT_LIST, TodoAction.CANCEL, list), list, "New list update");
            } else {
                AppConfig.sendPushNotification(app, MessageCodec.buildTaskListMessage(userUUID, ListAction.EDIT_LIST, TodoAction.COMPLETE, list), list, "New list update");
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onFailure(TaskList list, ListAction action) {
        switch (action) {
        case EDIT_LIST:
            revertTask(list);
            Toast.makeText(app, "Failed to edit list. Check your data connection.", Toast.LENGTH_SHORT).show();
            break;
        case ADD_LIST:
            // The local list built by createTaskList is removed again by equality, then a redraw
            // is posted to the UI thread.
            tasks.remove(list);
            refreshView();
            break;
        default:
            break;
        }
    }

    private void revertTask(TaskList list) {
        // a cancelled list is put back into the UI list
        if (list.getStatus() == TaskStatus.CANCELLED) {
            list.setStatus(TaskStatus.NEEDS_ACTION);
            // It is appended at the end of tasks, not at its old position.
            tasks.add(list);
        } else {
            // A completed list is reopened, with all its tasks set back to needs action.
            list.setStatus(TaskStatus.NEEDS_ACTION);
            list.markAllNeedsAction();
        }

        refreshView();
    }

    /**
     * Neither a TimerTask nor a cancelled Timer can be scheduled again, so both are replaced. The
     * task first runs at once and then every 1000 ms on the Timer's background thread.
     */
    private void scheduleRefresh(double refreshDelayInSeconds) {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        createRefreshTask();

        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(refreshTask, 0, 1000L);
    }

    private void createRefreshTask() {
        refreshTask = new ElapsedTimeTask(this);
    }

    private void handleBroadcast(String jsonBody) {
        // These stay empty when parsing fails, so no branch matches and only the log line runs.
        String action = "", status = "", listId = "", listDisplayName = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonBody);
            JSONObject lo2Obj = jsonObject.optJSONObject("lo2");
            action = lo2Obj.optString("action");
            listId = lo2Obj.optString("taskListCategory");
            if (lo2Obj.has("taskListDisplayName")) {
                listDisplayName = lo2Obj.optString("taskListDisplayName");
            } else {
                listDisplayName = "";
            }
            status = lo2Obj.optString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // TASKLIST_ADDED, TASK_DELETED and TASK_UPDATED request all lists again; the other actions
        // change the matching local list and skip it when findListPosition returns -1.
        if ("TASKLIST_ADDED".equals(action)) {
            refreshTaskLists();
        } else if ("TASKLIST_DELETED".equals(action)) {
            int listLocation = findListPosition(listId);
            if (listLocation != -1) {
                removeWithAnimation(listLocation);
            }
        } else if ("TASKLIST_UPDATED".equals(action)) {
            // A rename is applied at once when a display name came with the message, and the lists
            // are requested again either way.
            if (!"".equals(listDisplayName)) {
                int listPos = findListPosition(listId);
                if (listPos != -1) {
                    TaskList todoList = taskAdapter.getListAt(listPos);
                    todoList.setListName(listDisplayName);
                    taskAdapter.notifyDataSetChanged();
                }
            }

            refreshTaskLists();
        } else if ("TASKLIST_COMPLETED".equals(action)) {
            int listPos = findListPosition(listId);
            if (listPos != -1) {
                TaskList todoList = taskAdapter.getListAt(listPos);
                markCompleted(todoList);
            }
        } else if ("TASK_ADDED".equals(action)) {
            updateTaskCount(listId, 1, true);
        } else if ("TASK_DELETED".equals(action)) {
            refreshTaskLists();
        } else if ("TASK_UPDATED".equals(action)) {
            refreshTaskLists();
        }

        Log.d(TAG, "Tasklist Broadcast received: " + action + " " + jsonBody);
    }

    public void handleIntent(Intent intent) {
        String payloadTypeName = intent.getStringExtra("payloadType");
        // valueOf throws IllegalArgumentException for a name that is not a FeedItemType constant;
        // a missing extra leaves payloadType null, and nothing happens.
        final FeedItemType payloadType = (payloadTypeName == null) ? null : FeedItemType.valueOf(payloadTypeName);
        String jsonBody = intent.getStringExtra("jsonBody");
        if (payloadType != null) {
            switch (payloadType) {
            case TODO:
                handleBroadcast(jsonBody);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Adds amount to the total or the completed count, then marks the list COMPLETED when the two
     * are equal: 2 of 3 completed plus one more gives 3 of 3. A list that is already COMPLETED
     * keeps that status when a new task raises the total.
     */
    private void updateTaskCount(String listId, int amount, boolean total) {
        int listPos = findListPosition(listId);
        if (listPos != -1) {
            TaskList todoList = taskAdapter.getListAt(listPos);
            if (total) {
                todoList.setTotalCount(todoList.getTotalCount() + amount);
            } else {
                todoList.setCompletedCount(todoList.getCompletedCount() + amount);
            }

            if (todoList.getTotalCount() == todoList.getCompletedCount()) {
                todoList.setStatus(TaskStatus.COMPLETED);
            }

            taskAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A linear scan of the adapter that returns the first index whose id equals listIdToFind, or
     * -1; for example, ids [a, b] searched for b give 1.
     */
    private int findListPosition(String listIdToFind) {
        int listPos = -1;
        for (int i = 0; i < taskAdapter.getCount(); i++) {
            TaskList todoList = taskAdapter.getListAt(i);

            if (listIdToFind.equals(todoList.getListId())) {
                listPos = i;
                break;
            }
        }

        return listPos;
    }
}
