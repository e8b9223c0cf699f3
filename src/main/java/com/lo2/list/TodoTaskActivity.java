package com.lo2.list;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lo2.base.BaseActivity;
import com.lo2.base.HeaderType;
import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.helpers.ViewUtils;
import com.lo2.helpers.WindowUtils;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.message.MessageType;
import com.lo2.e.message.TodoAction;
import com.lo2.messenger.R;
import com.lo2.network.Listener;
import com.lo2.network.ListAction;
import com.lo2.network.TaskListener;
import com.lo2.network.TwyxtApi;
import com.veltazo.ui.ActionPopupBar;
import com.veltazo.ui.ItemSelectedListener;
import com.veltazo.ui.SwipeDirection;
import com.veltazo.ui.SwipeableListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodoTaskActivity extends BaseActivity implements TaskListener, Listener, ItemSelectedListener {
	static final String TAG = TodoTaskActivity.class.getSimpleName();

	LifeOfTwo app;
	TextView listNameText;
	EditText listNameEdit;
	EditText addTaskEdit;

	private String authToken;
	String accountId;
	String accountEmail;

	/**
	 * Working copy of the shown tasks that refreshList pours into currentList; onTaskUpdated and
	 * onTaskDeleted search it by title.
	 */
	ArrayList<Task> tasks;
	TaskListAdapter2 adapter;
	ActionPopupBar swipeMenu;
	public String previousName;

	/**
	 * Text read by the last adjustUndoneCount call; restoreUndoneCount writes it back, so it needs
	 * an earlier adjust call.
	 */
	private String undoneCountString;
	private String totalCountString;
	
	TaskList currentList;

	private TextView undoneCountView;
	private TextView totalCountView;
	
	SwipeableListView taskListView;
	
	/* ****************************************************************************************************************
	 * Lifecycle
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Header and navigation mode are set before super.onCreate, so they are in place when
		// BaseActivity's onCreate runs.
		setHeaderType(HeaderType.BACK);
		setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ViewUtils.applyStatusBarTint(this, R.color.red, true);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.todo_task_activity);
		bindViews();
		
		app = (LifeOfTwo) this.getApplicationContext();
		
		// The application keeps this activity until onDestroy clears it.
		app.setTodoActivity(this);
		
		// accountId is filled from getUserEmail and accountEmail from getUserUuid; accountId goes
		// to each TwyxtApi call here and accountEmail into the rename message.
		authToken = TwyxtPrefs.getAccessToken(app);
		accountId = TwyxtPrefs.getUserEmail(app);
		accountEmail = TwyxtPrefs.getUserUuid(app);
		Intent i = getIntent();
		// A missing extra gives index 0; an index outside the app's list makes get throw.
		int clickedIndex = i.getIntExtra("list_param", 0);
		
		currentList = app.getTodoLists().get(clickedIndex);
		// Must run before either load path, because refreshList passes swipeMenu to the adapter
		// and the local path calls it at once.
		setupSwipeMenu();
		
		//Add a dummy footer view for the list
		
		taskListView.addFooterView(new View(this));
		
		// Only this exact id reads tasks already in memory; any other id is fetched from the
		// server.
		if ("localTaskUri1".equals(currentList.getListId()))
		{
			loadLocalTasks();
		}
		else
		{
			loadTasks(currentList.getListId());
		}
		
		addTaskEdit.setOnFocusChangeListener(new TaskFocusChangeListener(this));
		addTaskEdit.setOnEditorActionListener(new TaskEditorActionListener(this));
		
		Drawable drawable = addTaskEdit.getBackground();
		drawable.setColorFilter(Color.parseColor("#CCCCCC"), PorterDuff.Mode.MULTIPLY);
		
		setupItemClick();
		
		listNameEdit.setOnFocusChangeListener(new TaskFocusChangeListener(this));
		listNameEdit.setOnEditorActionListener(new TaskEditorActionListener(this));
		listNameText.setText(currentList.getListName());
		refreshCounts();
		Log.d(TAG, getListId());
	}

	/**
	 * Copies indices 0 to 3; getTask throws for an index past the end, so the list must hold at
	 * least four entries, and the null check only skips null elements.
	 */
	private void loadLocalTasks() {
		tasks = new ArrayList<Task>();
		for (int i = 0; i < 4; i++)
		{
			if (currentList.getTask(i) != null)
			{
				tasks.add(currentList.getTask(i));
			}
		}
		refreshList();
	}
	
	private void bindViews() {
		listNameText = (TextView) findViewById(R.id.todo_list_name);
		listNameEdit = (EditText) findViewById(R.id.todo_list_name_edit);

		taskListView = (SwipeableListView) findViewById(R.id.todo_task);

		addTaskEdit = (EditText) findViewById(R.id.todo_add_task);

		totalCountView = (TextView) findViewById(R.id.todo_task_count_total);
		undoneCountView = (TextView) findViewById(R.id.todo_task_count_undone);

	}

	private void setupItemClick() {
		taskListView.setOnItemClickListener(new TaskItemClickListener(this));
	}

	/**
	 * Reads the number shown, moves it by one and writes it to the view and to completedCount.
	 * Example: "3" with increase gives 4.
	 */
	void adjustUndoneCount(boolean increase) {

		undoneCountString = undoneCountView.getText().toString();

		int currentCount;
		if (increase) {
			currentCount = Integer.parseInt(undoneCountString) + 1;
		} else {
			currentCount = Integer.parseInt(undoneCountString) - 1;
		}
		undoneCountView.setText(Integer.toString(currentCount));
		currentList.setCompletedCount(currentCount);
	}

	void adjustTotalCount(boolean increase) {
		totalCountString = totalCountView.getText().toString();
		int newTotal;
		if (increase) {
			// The view text starts with "/", which substring(1) drops. Example: "/5" with decrease
			// gives 4, shown as "/4".
			newTotal = Integer.parseInt(totalCountString.substring(1)) + 1;
		} else {
			newTotal = Integer.parseInt(totalCountString.substring(1)) - 1;
		}
		totalCountView.setText("/" + Integer.toString(newTotal));
		currentList.setTotalCount(newTotal);
	}

	private void restoreUndoneCount() {
		undoneCountView.setText(undoneCountString);
		int count = Integer.parseInt(undoneCountString);
		currentList.setCompletedCount(count);
	}

	private void loadTasks(final String category) {

		TwyxtApi.retrieveTask(accountId, category, authToken, new LoadTasksResponseHandler(this, category));
	}

	/**
	 * Builds a new adapter on each call and sets the counts from tasks before attaching it.
	 */
	final void refreshList() {
		currentList.clearTasks();
		currentList.addAllTasks(tasks);
		adapter = new TaskListAdapter2(this, currentList, swipeMenu);
		
		updateCounts(tasks);
		taskListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	/**
	 * Shows the tasks the list holds now, for example after TaskRequest merged the server's tasks
	 * into it. tasks gets its own copy, because refreshList clears the list before copying tasks
	 * back.
	 */
	public void refresh() {
		tasks = new ArrayList<Task>(currentList.getTasks());
		refreshList();
	}

	/**
	 * Writes the total from tasks.size() and the number of COMPLETED tasks into the views and
	 * currentList. Example: 3 of 5 completed gives "3", "/5" and NEEDS_ACTION; 5 of 5 gives
	 * COMPLETED; an empty list keeps its status.
	 */
	private void updateCounts(ArrayList<Task> tasks) {

		totalCountView.setText("/" + Integer.toString(tasks.size()));
		currentList.setTotalCount(tasks.size());
		int count = 0;
		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i).getStatus() == TaskStatus.COMPLETED) {
				count++;
			}
		}
		if (count < tasks.size()) {
			currentList.setStatus(TaskStatus.NEEDS_ACTION);
		} else if (count == tasks.size()) {
			if (count != 0) {
				currentList.setStatus(TaskStatus.COMPLETED);
			}

		}
		undoneCountView.setText(Integer.toString(count));
		currentList.setCompletedCount(count);
	}

	/**
	 * A missing or empty "data" array gives an empty list; an element that isn't an object makes
	 * getJSONObject throw JSONException.
	 */
	ArrayList<Task> parseTasks(JSONObject rawTasks) throws JSONException {

		ArrayList<Task> tasks = new ArrayList<Task>();
		JSONArray taskList = rawTasks.optJSONArray("data");
		if (taskList == null || taskList.length() == 0)
			return tasks;

		for (int i = 0; i < taskList.length(); i++) {
			JSONObject rawTask = taskList.getJSONObject(i);
			Task task = new Task(rawTask);
			tasks.add(task);
		}
		return tasks;

	}

	/**
	 * Sends the task's uri and new title; the handler also receives the operation and the task.
	 */
	void updateTask(final Task task, final String newTitle, final TodoAction operation) {
		String taskUri = task.getUri();
		TwyxtApi.updateTask(accountId,
				authToken, taskUri, newTitle,
				new SetTaskStatusResponseHandler(this, taskUri, operation, newTitle, task));
	}

	void removeTask(final Task task) {
		String taskUri = task.getUri();
		
		TwyxtApi.deleteTask(accountId, authToken, taskUri, new CancelTaskResponseHandler(this, taskUri, task));
	}

	/**
	 * A COMPLETED list shows its total as the done count. Example: total 4, completed 2 and status
	 * COMPLETED show "4" and "/4".
	 */
	private void refreshCounts() {
		undoneCountView.setText(String.valueOf(currentList.getStatus() == TaskStatus.COMPLETED ? currentList
				.getTotalCount() : currentList.getCompletedCount()));

		totalCountView.setText("/" + currentList.getTotalCount());

	}	

	@Override
	protected void onResume() {
		super.onResume();
		this.overridePendingTransition(0, 0);
		app.setCurrentActivity(this);

		openFragment(2, "current_view_tasks");
	}
	
	/* ==============================
	 * Event handlers
	 */
	public void onClickBack(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		this.onClickBack(null);
	}

	/**
	 * The list id is sent as the target of the new task; the title and id also go to the handler.
	 */
	void addTask(String newTitle) {
		String taskUri = currentList.getListId();
		TwyxtApi.createTask(accountId, authToken, taskUri, newTitle, new AddTaskResponseHandler(this, newTitle, taskUri));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	
	/* ==============================
	 * Swipe menu
	 */

	private void setupSwipeMenu() {
		swipeMenu = new ActionPopupBar(this);
		swipeMenu.setItemSelectedListener(this);
		swipeMenu.setOpenInterpolator(new EaseOutCubicInterpolator(this));
		swipeMenu.setCloseInterpolator(new EaseInCubicInterpolator(this));
		int padding = WindowUtils.dpToPx(this, 5.0F);
		swipeMenu.setContainerBackground(getResources().getDrawable(
				R.drawable.square_background));
		swipeMenu.setContainerPadding(padding, padding, padding, padding);
		swipeMenu.setAnimationDuration(700);
		swipeMenu.setItemHeight(WindowUtils.dpToPx(this, 30.0F));
		swipeMenu.setItemWidth(WindowUtils.dpToPx(this, 50.0F));
		
		swipeMenu.setSwipeEnabled(true);
		swipeMenu.setSwipeDirection(SwipeDirection.RIGHT);
		// Item ids: 3 = edit, 2 = delete
		swipeMenu.addItem(3, R.string.todo_edit,
				android.R.drawable.ic_menu_edit);
		swipeMenu.addItem(2, R.string.todo_delete,
				android.R.drawable.ic_menu_delete);
	}
	
	/* ****************************************************************************************************************
	 * Implementation of ItemSelectedListener
	 */
	

	@Override
	public void onItemSelected(AdapterView<?> parent, View item, int position, int action) {
		// Delete only asks for confirmation here; the dialog's Ok button hands the position to
		// DeleteItemDialogListener.
		if (action == 2) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.todo_delete)
					.setPositiveButton("Ok",
							new DeleteItemDialogListener(this, position))
					.setNegativeButton(getString(R.string.cancel),
							new DismissDialogListener(this)).show();
		} else if (action == 3) {
			// Edit marks the row as being edited in the adapter and redraws the rows.
			adapter.setEditingPosition(position);
			adapter.notifyDataSetChanged();
		}
	}

	void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/*
	 ******************************************************************************************************************
	 * Implementation of TaskListener
	 */

	@Override
	public void onTaskUpdated(Task task) {
		// Matches the first task with the same title and no uri yet, then copies the server's uri,
		// status, list id and timestamp into it. With duplicate titles only the first uri-less one
		// is updated.
		for (Task t : tasks) {
			if (t.getTitle().equals(task.getTitle()) && t.getUri() == null) {
				t.setUri(task.getUri());
				t.setStatus(task.getStatus());
				t.setListId(task.getListId());
				t.setTimestamp(task.getTimestamp());
				break;
			}
		}
	}

	@Override
	public void onTaskDeleted(String taskName) {

		// Finds the first uri-less task with this title; with no match i ends equal to
		// tasks.size() and nothing is removed, while adjustTotalCount still runs.
		int i = 0;
		for (Task task : tasks) {
			if (task.getTitle().equals(taskName) && task.getUri() == null) {
				break;
			}
			i++;
		}
		if (i < tasks.size()) {
			// tasks.remove(i) returns the removed task, which is then removed from currentList's
			// own list by equals.
			currentList.getTasks().remove(tasks.remove(i));
		}
		this.refreshAdapter();
		adjustTotalCount(false);
	}

	public void refreshAdapter() {
		// runOnUiThread runs the refresh at once when already on the UI thread and posts it
		// otherwise.
		runOnUiThread(new AdapterRefreshRunnable(this));
	}

	/*
	 * For deleting and completing tasks
	 */
	@Override
	public void onTaskActionSuccess(String taskUri, TodoAction operation) {
		// findTaskPosition returns the adapter count when no uri matches, so this check catches a
		// missing task.
		int position = findTaskPosition(taskUri);
		if (position >= adapter.getCount()) {
			Toast.makeText(this, getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
			return;
		}
		Log.d(TAG, "Broadcast received position: " + position);
		switch (operation) {
			case CANCEL:
				// getChildAt indexes the visible child views, so the position is taken relative to
				// the first visible row. The delete runs only after the 500 ms slide-out ends.
				// Without a child view for that row, nothing is deleted here.
				if (taskListView != null && taskListView.getChildAt(position - taskListView.getFirstVisiblePosition()) != null) {
					Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
					animation.setDuration(500);
					taskListView.getChildAt(position - taskListView.getFirstVisiblePosition()).startAnimation(animation);
					new Handler().postDelayed(new DeleteTaskRunnable(this, taskUri), animation.getDuration());
				}
				break;
			case COMPLETE:
				// Only the status changes here; this method does not refresh the views.
				adapter.getTask(position).setStatus(TaskStatus.COMPLETED);
				break;
			case UNCOMPLETE:
				adapter.getTask(position).setStatus(TaskStatus.NEEDS_ACTION);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onTaskActionFailed(String taskUri, TodoAction operation) {
		int position = findTaskPosition(taskUri);
		// CANCEL only shows a toast; for COMPLETE and UNCOMPLETE the found task gets toggleStatus
		// and the completed count goes back to the text saved by the last adjustUndoneCount.
		switch (operation) {
			case CANCEL:
				Toast.makeText(this, getString(R.string.task_deleting_failed), Toast.LENGTH_SHORT).show();
				break;
			case COMPLETE:
			case UNCOMPLETE:
				if (position < adapter.getCount()) {
					adapter.getTask(position).toggleStatus();
				}
				
				Toast.makeText(this, R.string.task_updating_status_failed, Toast.LENGTH_SHORT).show();
				this.restoreUndoneCount();
				break;
			default:
				break;
		}
		refreshAdapter();
	}
	
	/**
	 * Linear scan by uri; returns the index of the first match, or adapter.getCount() when none
	 * matches, never -1. Example: three tasks and no match give 3.
	 */
	private int findTaskPosition(String taskUri) {
		int i = 0;
		while (i < adapter.getCount()) {
			if (adapter.getTask(i).getUri().equals(taskUri)) {
				break;
			}
			i++;
		}
		return i;
	}
	
	
	@Override
	protected void onDestroy() {
		// Clears the reference set in onCreate.
		app.setTodoActivity(null);
		super.onDestroy();
	}

	@Override
	protected void onSyncRequested(Intent intent) {
	}

	@Override
	protected void onPartnerStatusChanged(Intent intent) {
	}

	@Override
	protected void onPartnerEventReceived(Intent intent) {
	}

	@Override
	protected void onChatMessage(Intent intent) {
		String payloadType = intent.getStringExtra("payloadType");
		FeedItemType type = payloadType != null ? FeedItemType.valueOf(payloadType) : null;
		String jsonBody = intent.getStringExtra("jsonBody");
		if (type != null) {
			
			switch (type) {
				case TODO:
					handleTaskBroadcast(jsonBody);
					break;
				default:
					break;
			}
		}
	}

	private void handleTaskBroadcast(String jsonBody) {
		String action = "";
		String taskListCategory = "";
		String taskListItemDisplayName = "";
		String taskListItemUri = "";
		
		String status = "";
		try {
			// The fields sit under the "lo2" object; if parsing throws, action stays empty, no
			// branch matches and only the log line runs.
			JSONObject payload = new JSONObject(jsonBody).optJSONObject("lo2");
			action = payload.optString("action");

			taskListCategory = payload.optString("taskListCategory");
			taskListItemDisplayName = payload.optString("taskListItemDisplayName");
			taskListItemUri = payload.optString("taskListItemUri");

			status = payload.optString("status");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ("TASK_ADDED".equals(action)) {
			if(currentList.getListId().equals(taskListCategory)) {
				loadTasks(currentList.getListId());
				// The total view is raised by one right after the reload is requested.
				adjustTotalCount(true);
			}
		} else if ("TASK_DELETED".equals(action)) {
			if(currentList.getListId().equals(taskListCategory)) {
				loadTasks(currentList.getListId());
			}
		} else if ("TASK_UPDATED".equals(action)) {
			if(currentList.getListId().equals(taskListCategory)) {
				loadTasks(currentList.getListId());
			}
		} else if ("task_is_renamed".equals(action)) {
			// Renames apply by task uri without checking the list category.
			updateTaskTitle(taskListItemUri, taskListItemDisplayName);
		} else if ("TASKLIST_COMPLETED".equals(action) || "TASKLIST_UPDATED".equals(action)) {
			
			if (currentList.getListId().equals(taskListCategory)) {
				// Only a status of "COMPLETED" changes anything here.
				if ("COMPLETED".equals(status)) {
					markAllCompleted();
				}
			}
			
		}
		Log.d(TAG, "Task Broadcast received: " + action + " " + jsonBody);
		
	}

	private void markAllCompleted() {
		// Index i is used for both tasks and the adapter, so both must hold the tasks in the same
		// order; the done count becomes tasks.size().
		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i).getStatus() == TaskStatus.NEEDS_ACTION) {
				final Task taskToComplete = adapter.getTask(i);
				taskToComplete.setStatus(TaskStatus.COMPLETED);
			}
		}
		undoneCountView.setText(Integer.toString(tasks.size()));
		currentList.setCompletedCount(tasks.size());
		
		adapter.notifyDataSetChanged();
	}
	
	private void updateTaskTitle(String taskListItemUri, String taskListItemDisplayName) {
		// findTaskPosition returns the adapter count when nothing matches, which the bounds check
		// below catches.
		int position = findTaskPosition(taskListItemUri);
		if (position == -1 || position >= adapter.getCount()) { 
			//Task not found in local list
			return;
		}
		adapter.getTask(position).setTitle(taskListItemDisplayName);
		adapter.notifyDataSetChanged();
		
	}
	
	@Override
	public void onSuccess(TaskList list, ListAction operation) {
		// The rename message is built from accountEmail and sent on the PubNub channel named by
		// the list id; lists whose id contains "localTaskUri" are not sent, and a failed send
		// restores the old name.
		String message = MessageCodec.buildTaskListMessage(accountEmail, ListAction.EDIT_LIST, TodoAction.RENAME, list);
		if (!list.getListId().contains("localTaskUri") && !app.getPubNubClient().sendMessage(message, list.getListId(), MessageType.TODO)) {
			restorePreviousName();
		}
	}

	@Override
	public void onFailure(TaskList list, ListAction operation) {
		restorePreviousName();
		
	}

	/**
	 * previousName must hold the name from before the rename; this class only reads it.
	 */
	private void restorePreviousName() {
		currentList.setListName(previousName);
		listNameText.setText(previousName);
		Toast.makeText(this, getString(R.string.list_rename_failed), Toast.LENGTH_SHORT).show();
	}
	
	public String getListId() {
		return currentList.getListId();
	}

	/* ****************************************************************************************************************
	 * Helper methods
	 */
	public void onClickListName(View view) {
		listNameText.setVisibility(View.GONE);
		listNameEdit.setVisibility(View.VISIBLE);
		// Fills the editor with the current name and puts the cursor after its last character.
		listNameEdit.setText(currentList.getListName());
		listNameEdit.setSelection(currentList.getListName().length());
		listNameEdit.requestFocus();
		showKeyboard(listNameEdit);
	}
	
	private void showKeyboard(View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, 0);
		}
	}

	/* ****************************************************************************************************************
	 * Event handlers
	 */
	public void onClickOutsideKeyboard(View view) {
		// Hides the keyboard and drops focus from both edit fields.
		hideKeyboard(view);
		addTaskEdit.clearFocus();
		listNameEdit.clearFocus();
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// The Flurry session starts here and ends in onStop, so the two calls stay paired.
		FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}
}
