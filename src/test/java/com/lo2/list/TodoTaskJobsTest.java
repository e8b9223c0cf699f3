package com.lo2.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lo2.TestCouple;
import com.lo2.e.message.TodoAction;
import com.lo2.fragments.TodoListJobsTest;
import com.lo2.helpers.MessageCodec;
import com.lo2.login.LoginActivity;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.InvitePartnerActivity;
import com.lo2.messenger.R;
import com.lo2.network.ListAction;
import com.lo2.pubnub.PubnubService;
import com.lo2.signup.SignUpActivity;
import com.veltazo.ui.SwipeableHiddenView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * One open list (TodoTaskActivity as a tap on the lists tab opens it) of a partnered user, from the
 * app's start, against the local backend and PubNub.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoTaskJobsTest {
	/**
	 * Replaced by each test; the helpers read its user, partner and channels.
	 */
	private TestCouple couple;
	private TodoTaskActivity activity;
	/**
	 * Stays null unless a test starts the service.
	 */
	private ServiceController<PubnubService> pubnub;
	/**
	 * The list's category: the partner's uuid plus "-1", as set by shopping.
	 */
	private String category;

	@After
	public void stopPubnub() {
		// Only tests that started the service have one to destroy.
		if (pubnub != null) {
			pubnub.destroy();
		}
	}

	@Test
	public void openListShowsItsTasksWithDoneAndTotalCounters() throws Exception {
		shopping("Milk", "Eggs", "Bread");
		// Status "2" marks Eggs done on the backend before the app opens.
		partnerPost("/task/updateTask", "uri", uri("Eggs"), "status", "2");
		open();

		// Undone rows appear newest first and done rows go last, so Eggs is row 2, struck, and
		// done reads "1" out of "/3".
		assertEquals(Arrays.asList("Bread", "Milk", "Eggs"), waitRows(3));
		assertEquals("Shopping", ((TextView) activity.findViewById(R.id.todo_list_name)).getText());
		assertEquals("1", done());
		assertEquals("/3", total());
		assertTrue(struck(2));
	}

	@Test
	public void addTaskShowsItSavesItWithItsUriAndTellsThePartnerButABlankNameDoesNothing() throws Exception {
		shopping();
		open();
		// Started here so the app's TASK_ADDED message can be found on the channel.
		pubnub = couple.startPubnub();

		addTask("Milk");
		assertEquals(Arrays.asList("Milk"), waitRows(1));
		// The adapter's task only gets its uri once the backend answers, so the loop waits for it.
		for (int i = 0; i < 100 && activity.adapter.getTask(0).getUri() == null; i++) {
			TestCouple.idle();
		}
		assertEquals(uri("Milk"), activity.adapter.getTask(0).getUri());
		assertEquals("/1", total());
		for (int i = 0; i < 100 && notice("TASK_ADDED") == null; i++) {
			TestCouple.idle();
		}
		assertNotNull("the partner is told, by the user's uuid", notice("TASK_ADDED"));
		// The message also names the list's category.
		assertEquals(category, notice("TASK_ADDED").getJSONObject("lo2").getString("taskListCategory"));

		// A name of spaces only is ignored: no row, no backend task and an unchanged total.
		addTask("   ");
		TestCouple.idle();
		assertEquals(Arrays.asList("Milk"), rows());
		assertEquals(1, backendTasks().length());
		assertEquals("/1", total());
	}

	@Test
	public void tickAndUntickSaveTheStatusAndTheDoneCounterFollows() throws Exception {
		shopping("Milk");
		open();
		waitRows(1);

		tap(0);
		// The backend keeps a tick as "COMPLETED" and an untick as "NEEDS-ACTION".
		for (int i = 0; i < 100 && !"COMPLETED".equals(backendStatus("Milk")); i++) {
			TestCouple.idle();
		}
		assertEquals("COMPLETED", backendStatus("Milk"));
		assertEquals("1", done());
		assertTrue(struck(0));

		tap(0);
		for (int i = 0; i < 100 && !"NEEDS-ACTION".equals(backendStatus("Milk")); i++) {
			TestCouple.idle();
		}
		assertEquals("NEEDS-ACTION", backendStatus("Milk"));
		assertEquals("0", done());
		assertTrue(!struck(0));
	}

	@Test
	public void deleteTaskRemovesItOnTheBackendAndTheCountersAdjust() throws Exception {
		shopping("Milk", "Eggs");
		partnerPost("/task/updateTask", "uri", uri("Milk"), "status", "2");
		open();
		assertEquals(Arrays.asList("Eggs", "Milk"), waitRows(2));
		assertEquals("1", done());

		// Deletes the row at position 1, which here is the done Milk, and confirms in the alert
		// dialog.
		TodoListJobsTest.swipeAndSelect(taskList(), 1, 1);
		confirm();
		// The "deleting" toast shows at once; task_deleted follows after the backend answers.
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.task_deleting_item)));
		for (int i = 0; i < 100 && backendTasks().length() != 1; i++) {
			TestCouple.idle();
		}
		assertEquals(1, backendTasks().length());
		// Each of up to 50 rounds also moves the main looper 100 ms ahead, so delayed main-thread
		// work can run.
		for (int i = 0; i < 50 && !rows().equals(Arrays.asList("Eggs")); i++) {
			TestCouple.idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(Arrays.asList("Eggs"), rows());
		assertEquals("0", done());
		assertEquals("/1", total());
		assertEquals(activity.getString(R.string.task_deleted), ShadowToast.getTextOfLatestToast());

		// the deleted task does not come back with the next task added
		addTask("Bread");
		for (int i = 0; i < 100 && backendTasks().length() != 2; i++) {
			TestCouple.idle();
		}
		// Bread is the newest undone task, so it comes before Eggs.
		assertEquals(Arrays.asList("Bread", "Eggs"), waitRows(2));
		assertEquals("/2", total());
	}

	@Test
	public void renameTaskAndListSaveAChangedNameButRefuseABlankOne() throws Exception {
		shopping("Milk");
		open();
		pubnub = couple.startPubnub();
		waitRows(1);

		// Puts row 0 into edit mode; renameTask types into the row at the adapter's editing
		// position.
		TodoListJobsTest.swipeAndSelect(taskList(), 0, 0);
		TestCouple.idle();
		renameTask(" ");
		// A blank name is refused with this toast, and the row stays in edit mode for the next
		// try.
		assertEquals("Enter the name of the task.", ShadowToast.getTextOfLatestToast());
		renameTask("Oat milk");
		// The row shows the new name before the backend has saved it.
		assertEquals(Arrays.asList("Oat milk"), rows());
		for (int i = 0; i < 100 && backendTasks().getJSONObject(0).getString("summary").equals("Milk"); i++) {
			TestCouple.idle();
		}
		assertEquals("Oat milk", backendTasks().getJSONObject(0).getString("summary"));

		// An empty list name is refused with the task_enter_list_name toast.
		renameList("");
		assertEquals(activity.getString(R.string.task_enter_list_name), ShadowToast.getTextOfLatestToast());
		renameList("Weekly shop");
		assertEquals("Weekly shop", ((TextView) activity.findViewById(R.id.todo_list_name)).getText());
		for (int i = 0; i < 100 && !backendList().getString("displayname").equals("Weekly shop"); i++) {
			TestCouple.idle();
		}
		assertEquals("Weekly shop", backendList().getString("displayname"));
		for (int i = 0; i < 100 && notice("TASKLIST_UPDATED") == null; i++) {
			TestCouple.idle();
		}
		assertNotNull("the partner is told", notice("TASKLIST_UPDATED"));
		// The partner's message carries the new display name.
		assertEquals("Weekly shop", notice("TASKLIST_UPDATED").getJSONObject("lo2").getString("taskListDisplayName"));
	}

	@Test
	public void failuresPutTheScreenBack() throws Exception {
		shopping("Milk");
		open();
		waitRows(1);
		// the partner deletes the list meanwhile: every change of it is refused
		partnerPost("/tasklist/deleteTaskList", "category", category);

		// Each refused change must put the screen back: here the row and the total revert to Milk
		// and "/1".
		addTask("Eggs");
		settle();
		assertEquals(Arrays.asList("Milk"), rows());
		assertEquals("/1", total());

		tap(0);
		settle();
		assertTrue(!struck(0));
		assertEquals("0", done());
		// An untick failure shows no strike and a failure toast.
		assertEquals(activity.getString(R.string.task_updating_status_failed), ShadowToast.getTextOfLatestToast());

		TodoListJobsTest.swipeAndSelect(taskList(), 0, 0);
		TestCouple.idle();
		renameTask("Oat milk");
		settle();
		assertEquals(Arrays.asList("Milk"), rows());

		renameList("Weekly shop");
		// Polls until the rename-failed toast appears; the title must still read Shopping.
		for (int i = 0; i < 100 && !activity.getString(R.string.list_rename_failed).equals(ShadowToast.getTextOfLatestToast()); i++) {
			TestCouple.idle();
		}
		assertEquals(activity.getString(R.string.list_rename_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("Shopping", ((TextView) activity.findViewById(R.id.todo_list_name)).getText());
	}

	@Test
	public void thePartnersChangesToTheOpenListArriveOverPubnubAndShow() throws Exception {
		shopping("Milk");
		open();
		pubnub = couple.startPubnub();
		waitRows(1);
		String channel = couple.channel("notificationChannel");
		// Mirrors the backend list, for use in the partner's messages.
		TaskList list = new TaskList("Shopping", category, 0);

		// The task is created on the backend first, so uri("Eggs") exists when the message is
		// built.
		partnerPost("/task/createTask", "category", category, "summary", "Eggs");
		couple.publishAsPartner(channel, MessageCodec.buildTaskListMessage(couple.partner.uuid(),
				ListAction.ADD_TASK, null, list, new Task("Eggs", uri("Eggs"))));
		assertEquals(Arrays.asList("Eggs", "Milk"), waitRows(2));
		assertEquals("/2", total());

		// another list's task leaves this one's counters alone
		couple.publishAsPartner(channel, MessageCodec.buildTaskListMessage(couple.partner.uuid(),
				ListAction.ADD_TASK, null, new TaskList("Other", category + "0", 0), new Task("Ink", "ink")));
		// The backend is renamed first, then the EDIT_TASK RENAME message is sent with the new
		// uri.
		partnerPost("/task/updateTask", "uri", uri("Milk"), "summary", "Oat milk");
		couple.publishAsPartner(channel, MessageCodec.buildTaskListMessage(couple.partner.uuid(),
				ListAction.EDIT_TASK, TodoAction.RENAME, list, new Task("Oat milk", uri("Oat milk"))));
		for (int i = 0; i < 100 && !rows().contains("Oat milk"); i++) {
			TestCouple.idle();
		}
		assertEquals(Arrays.asList("Eggs", "Oat milk"), rows());
		assertEquals("/2", total());

		// Completing the whole list strikes every row and raises done to 2.
		list.setStatus(TaskStatus.COMPLETED);
		couple.publishAsPartner(channel, MessageCodec.buildTaskListMessage(couple.partner.uuid(),
				ListAction.EDIT_LIST, TodoAction.COMPLETED, list));
		for (int i = 0; i < 100 && !"2".equals(done()); i++) {
			TestCouple.idle();
		}
		assertEquals("2", done());
		assertTrue(struck(0) && struck(1));
	}

	@Test
	public void aNewUsersTutorialListKeepsNewTicksAndDeletesItsTasks() throws Exception {
		// A new user signs up through LoginActivity, with the SignUpActivity result carrying the
		// couple's email and password.
		couple = TestCouple.create(false);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.onClickCreateAccount(null);
		shadowOf(login).receiveResult(new Intent(login, SignUpActivity.class), Activity.RESULT_OK, new Intent()
				.putExtra("userLO2Email", couple.user.email).putExtra("userLO2Password", couple.user.password));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				TestCouple.waitForStart(login, HomeActivity.class, 100)).setup().get();
		// the invite screen that the new home opens starts the tutorials
		Robolectric.buildActivity(InvitePartnerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		// the lists tab shows the tutorial list with its next refresh, 20 s after it is shown
		openFirstList(home);
		// The tutorial list holds four tasks.
		assertEquals(4, waitRows(4).size());

		addTask("Milk");
		settle();
		assertEquals(5, rows().size());
		assertEquals("Milk", rows().get(0));
		tap(0);
		settle();
		// done, it moves to the end
		assertEquals("Milk", rows().get(4));
		assertTrue(struck(4));
		assertEquals("1", done());
		// Deletes row 1, a tutorial task, so four rows remain.
		TodoListJobsTest.swipeAndSelect(taskList(), 1, 1);
		confirm();
		for (int i = 0; i < 50 && rows().size() != 4; i++) {
			TestCouple.idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(4, rows().size());
		assertEquals(activity.getString(R.string.task_deleted), ShadowToast.getTextOfLatestToast());
	}

	/** A new couple whose partner made the list "Shopping" with these tasks. */
	private void shopping(String... tasks) throws Exception {
		couple = TestCouple.create(true);
		category = couple.partner.uuid() + "-1";
		partnerPost("/tasklist/createTaskList", "category", category, "listname", "Shopping");
		for (String task : tasks) {
			partnerPost("/task/createTask", "category", category, "summary", task);
		}
	}

	/** The started app, its lists tab, a tap on the list: the list's screen. */
	private void open() throws Exception {
		openFirstList((HomeActivity) couple.startSignedIn());
	}

	/** The lists tab and a tap on its first list: the list's screen. */
	private void openFirstList(HomeActivity home) throws Exception {
		home.onClickTabLists(null);
		ListView lists = (ListView) home.findViewById(R.id.todo_list);
		// Waits up to 30 s of wall clock until the first child is a real list row.
		for (long end = System.currentTimeMillis() + 30000; !(lists.getChildAt(0) instanceof SwipeableHiddenView)
				&& System.currentTimeMillis() < end; ) {
			TestCouple.idle();
		}
		// The click starts the list screen; its intent is taken from the home shadow and built as
		// activity.
		lists.performItemClick(lists.getChildAt(0), 0, 0);
		Intent opened = shadowOf(home).getNextStartedActivity();
		activity = Robolectric.buildActivity(TodoTaskActivity.class, opened).setup().get();
	}

	private void addTask(String name) {
		EditText field = (EditText) activity.findViewById(R.id.todo_add_task);
		field.requestFocus();
		field.setText(name);
		// Presses Done as the keyboard would, which submits the name.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private void tap(int position) throws InterruptedException {
		// Uses position as both the row position and the id.
		taskList().performItemClick(taskList().getChildAt(position), position, position);
		TestCouple.idle();
	}

	/** Types into the row in edit mode and presses Enter. */
	private void renameTask(String name) throws InterruptedException {
		EditText edit = (EditText) taskList().getChildAt(activity.adapter.getEditingPosition())
				.findViewById(R.id.todo_task_row_name_edit);
		edit.setText(name);
		// Sends Enter down and up, as a hardware key press would.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		TestCouple.idle();
	}

	/** Taps the list name, types the new one and presses Done. */
	private void renameList(String name) throws InterruptedException {
		View title = activity.findViewById(R.id.todo_list_name);
		// The title is tapped only while it is shown; if the edit field is already open, the name
		// is typed straight into it.
		if (title.getVisibility() == View.VISIBLE) {
			title.performClick();
		}
		EditText edit = (EditText) activity.findViewById(R.id.todo_list_name_edit);
		edit.setText(name);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		TestCouple.idle();
	}

	private void confirm() throws InterruptedException {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestCouple.idle();
	}

	/** Lets the local backend answer and its answer reach the screen. */
	private static void settle() throws InterruptedException {
		// A fixed 15 rounds, not a condition, because a reverted screen looks the same as one that
		// never changed.
		for (int i = 0; i < 15; i++) {
			TestCouple.idle();
		}
	}

	private ListView taskList() {
		return (ListView) activity.findViewById(R.id.todo_task);
	}

	private String done() {
		return ((TextView) activity.findViewById(R.id.todo_task_count_undone)).getText().toString();
	}

	private String total() {
		// Read as "/n", e.g. "/3".
		return ((TextView) activity.findViewById(R.id.todo_task_count_total)).getText().toString();
	}

	private TextView title(int position) {
		return (TextView) taskList().getChildAt(position).findViewById(R.id.todo_task_row_name);
	}

	private boolean struck(int position) {
		// A done row is drawn with the strike-through paint flag.
		return (title(position).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
	}

	/** The titles the task rows show, top to bottom. */
	private List<String> rows() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < taskList().getChildCount(); i++) {
			// Only SwipeableHiddenView children are task rows; any other child is skipped.
			if (taskList().getChildAt(i) instanceof SwipeableHiddenView) {
				titles.add(title(i).getText().toString());
			}
		}
		return titles;
	}

	private List<String> waitRows(int count) throws InterruptedException {
		// Polls up to 150 rounds and returns the rows even if the count was never reached, so the
		// assertion shows what is on screen.
		for (int i = 0; i < 150 && rows().size() != count; i++) {
			TestCouple.idle();
		}
		return rows();
	}

	/** The app's own message of that action on the couple's notification channel, or null. */
	private JSONObject notice(String action) throws Exception {
		JSONArray sent = couple.history(couple.channel("notificationChannel"));
		for (int i = 0; i < sent.length(); i++) {
			JSONObject message = sent.getJSONObject(i);
			// Only the user's own messages count; the partner's messages with the same action are
			// skipped.
			if (couple.user.uuid().equals(message.optString("sender"))
					&& action.equals(message.getJSONObject("lo2").optString("action"))) {
				return message;
			}
		}
		return null;
	}

	private JSONObject partnerPost(String path, String... params) throws Exception {
		// params alternate key and value; the partner's email and token are appended, e.g.
		// ("category", c) becomes ["category", c, "email", e, "access_token", t].
		String[] all = Arrays.copyOf(params, params.length + 4);
		all[params.length] = "email";
		all[params.length + 1] = couple.partner.email;
		all[params.length + 2] = "access_token";
		all[params.length + 3] = couple.partner.token;
		return TestCouple.post(path, all);
	}

	private JSONArray backendTasks() throws Exception {
		return partnerPost("/task/retrieveTask", "category", category).getJSONArray("data");
	}

	private JSONObject task(String summary) throws Exception {
		JSONArray tasks = backendTasks();
		for (int i = 0; i < tasks.length(); i++) {
			if (tasks.getJSONObject(i).getString("summary").equals(summary)) {
				return tasks.getJSONObject(i);
			}
		}
		return null;
	}

	private String uri(String summary) throws Exception {
		JSONObject task = task(summary);
		// Fails with the summary as the message if no such task exists.
		assertNotNull(summary, task);
		return task.getString("uri");
	}

	private String backendStatus(String summary) throws Exception {
		return task(summary).getString("status");
	}

	private JSONObject backendList() throws Exception {
		// Takes the first tasklist; these tests create only one.
		return partnerPost("/tasklist/retrieveTaskList").getJSONObject("data").getJSONArray("tasklists").getJSONObject(0);
	}
}
