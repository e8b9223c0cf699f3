/*
 * Drives the lists tab from the app's start and checks what it shows, saves on the backend and
 * publishes to the partner. The partner's side goes through partnerPost, which adds the partner's
 * credentials to each backend call, and through TaskList messages published on the notification
 * channel. startOnListsTab brings up the home screen, the PubNub service and the tab; stopPubnub
 * destroys that service after each test. The checks poll shown() or the backend with
 * TestCouple.idle, and read the partner's notices from the notification channel's history.
 */
package com.lo2.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lo2.TestCouple;
import com.lo2.helpers.MessageCodec;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.list.TaskList;
import com.lo2.list.TaskStatus;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;
import com.lo2.network.ListAction;
import com.lo2.pubnub.PubnubService;
import com.veltazo.ui.SwipeableHiddenView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The lists tab of a partnered user, from the app's start, against the local backend and PubNub.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoListJobsTest {
	private TestCouple couple;
	private HomeActivity home;
	private TodoListFragment lists;
	/**
	 * Set by startOnListsTab; stays null, and nothing is destroyed, in a test that never starts.
	 */
	private ServiceController<PubnubService> pubnub;
	/**
	 * Numbers the partner's lists within one test, starting at 1; JUnit makes a new instance for
	 * each test.
	 */
	private int nextList;

	@After
	public void stopPubnub() {
		if (pubnub != null) {
			pubnub.destroy();
		}
	}

	@Test
	public void listsTabShowsOpenListsFirstNewestFirstAndRefreshesWhenShownAgain() throws Exception {
		couple = TestCouple.create(true);
		partnerList("Older");
		// Over a second between the two creates, so "Newer" is the later of the two.
		Thread.sleep(1100);
		partnerList("Newer");
		String done = partnerList("Done", "Tickets");
		// Status "2" marks the list done on the backend before the app fetches it.
		partnerPost("/tasklist/updateTaskList", "category", done, "status", "2");
		startOnListsTab();

		// Open lists come first, newest first, and the completed list last.
		assertEquals(Arrays.asList("Newer", "Older", "Done"), waitShown(3));
		assertTrue((row(2).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// "0/1": none of the list's one task is done.
		assertEquals("0/1", ((TextView) listView().getChildAt(2).findViewById(R.id.todo_list_row_task_count)).getText());

		// a new user (the sign-up leaves the list tutorial flag set) and a list the partner made
		// meanwhile: both show once the tab, shown again, refreshes
		TwyxtPrefs.setListTutorialShown(home, true);
		partnerList("Latest");
		home.onClickTabMessenger(null);
		TestCouple.idle();
		home.onClickTabLists(null);
		// Allows up to 30 seconds for the refresh after switching back to the tab. The tutorial
		// list sits after the open lists and before the completed one.
		List<String> shown = waitShown(5, 30000);
		assertEquals(Arrays.asList("Latest", "Newer", "Older", home.getString(R.string.todo_tutorial_list), "Done"), shown);
	}

	@Test
	public void createListShowsItSavesItAndNotifiesThePartnerAndAFailedOneGoesAway() throws Exception {
		couple = TestCouple.create(true);
		partnerList("Older");
		startOnListsTab();
		waitShown(1);

		addList("Groceries");
		assertEquals(Arrays.asList("Groceries", "Older"), waitShown(2));
		JSONObject saved = backendList("Groceries");
		// The app names its own list by the user's uuid, a dash and more, just as partnerList does
		// for the partner.
		assertTrue(saved.getString("category").startsWith(couple.user.uuid() + "-"));
		assertTrue(notices().contains("\"action\":\"TASKLIST_ADDED\",\"taskListCategory\":\"" + saved.getString("category") + "\""));
		// The create also sends a push with the text "New list update".
		assertTrue(BackendServer.recorded("push").toString().contains("New list update"));

		// the backend no longer knows the session: the create is refused and the list goes away
		BackendServer.reset();
		addList("Lost");
		// The failed list may show at first; the loop waits up to 100 idle rounds for it to go.
		for (int i = 0; i < 100 && shown().contains("Lost"); i++) {
			TestCouple.idle();
		}
		assertEquals(Arrays.asList("Groceries", "Older"), shown());
	}

	@Test
	public void completeListSavesItAndNotifiesThePartnerButAnEmptyListCannotBeCompleted() throws Exception {
		couple = TestCouple.create(true);
		String trip = partnerList("Trip", "Passport");
		partnerList("Empty");
		startOnListsTab();
		// "Empty" was made after "Trip", so it is on top.
		assertEquals(Arrays.asList("Empty", "Trip"), waitShown(2));

		// Item 0 behind the swiped row is the complete action, confirmed with the dialog's
		// positive button.
		swipeAndSelect(listView(), 1, 0);
		confirm();
		for (int i = 0; i < 100 && !"COMPLETED".equals(backendList("Trip").getString("status")); i++) {
			TestCouple.idle();
		}
		assertEquals("COMPLETED", backendList("Trip").getString("status"));
		// The completed list stays in row 1, below the open "Empty", and is struck through.
		assertTrue((row(1).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		for (int i = 0; i < 100 && !notices().contains("TASKLIST_COMPLETED"); i++) {
			TestCouple.idle();
		}
		assertTrue(notices().contains("\"action\":\"TASKLIST_COMPLETED\",\"taskListCategory\":\"" + trip + "\""));

		swipeAndSelect(listView(), 0, 0);
		confirm();
		// Completing a list with no tasks is refused with a toast, and the backend keeps
		// NEEDS-ACTION.
		assertEquals(home.getString(R.string.list_cannot_complete_empty), ShadowToast.getTextOfLatestToast());
		assertEquals("NEEDS-ACTION", backendList("Empty").getString("status"));
	}

	@Test
	public void deleteListRemovesTheTutorialLocallyAndOtherListsOnTheBackend() throws Exception {
		couple = TestCouple.create(true);
		partnerList("Stay");
		startOnListsTab();
		waitShown(1);
		// a new user's tutorial list shows with the next fetch, here the one a partner's new list starts
		TwyxtPrefs.setListTutorialShown(home, true);
		String old = partnerList("Old");
		// The ADD_LIST notice makes the app fetch again, and with the flag set that fetch also
		// brings the tutorial list.
		couple.publishAsPartner(couple.channel("notificationChannel"), MessageCodec.buildTaskListMessage(
				couple.partner.uuid(), ListAction.ADD_LIST, null, new TaskList("Old", old, 0)));
		String tutorial = home.getString(R.string.todo_tutorial_list);
		assertEquals(Arrays.asList("Old", "Stay", tutorial), waitShown(3));

		// Item 1 behind the row is the delete action. The tutorial list is only removed on the
		// screen, and its flag is cleared.
		swipeAndSelect(listView(), 2, 1);
		confirm();
		assertEquals(Arrays.asList("Old", "Stay"), waitGone(2));
		assertFalse(TwyxtPrefs.isListTutorialShown(home));

		// Deleting "Old" removes it on the backend and tells the partner with TASK_DELETED.
		swipeAndSelect(listView(), 0, 1);
		confirm();
		for (int i = 0; i < 100 && backendHas("Old"); i++) {
			TestCouple.idle();
		}
		assertFalse(backendHas("Old"));
		assertEquals(Arrays.asList("Stay"), waitGone(1));
		assertTrue(notices().contains("\"action\":\"TASK_DELETED\",\"taskListCategory\":\"" + old + "\""));
	}

	@Test
	public void thePartnersListChangesArriveOverPubnubAndShow() throws Exception {
		couple = TestCouple.create(true);
		String rename = partnerList("Weekend");
		String finish = partnerList("Packing", "Socks");
		startOnListsTab();
		waitShown(2);
		String channel = couple.channel("notificationChannel");

		String added = partnerList("Party");
		couple.publishAsPartner(channel, MessageCodec.buildTaskListMessage(couple.partner.uuid(),
				ListAction.ADD_LIST, null, new TaskList("Party", added, 0)));
		waitShown(3);
		// Each partner change is made on the backend first and then announced over PubNub, so the
		// app's fetch finds it.
		partnerPost("/tasklist/updateTaskList", "category", rename, "listname", "Long weekend");
		couple.publishAsPartner(channel, MessageCodec.buildTaskListMessage(couple.partner.uuid(),
				ListAction.EDIT_LIST, com.lo2.e.message.TodoAction.NEEDS_ACTION, new TaskList("Long weekend", rename, 0)));
		partnerPost("/tasklist/updateTaskList", "category", finish, "status", "2");
		TaskList packing = new TaskList("Packing", finish, 0);
		packing.setStatus(TaskStatus.COMPLETED);
		couple.publishAsPartner(channel, MessageCodec.buildTaskListMessage(couple.partner.uuid(),
				ListAction.EDIT_LIST, com.lo2.e.message.TodoAction.COMPLETED, packing));
		// The renamed list moves to the top and the completed "Packing" drops to the end.
		for (int i = 0; i < 100 && !shown().equals(Arrays.asList("Long weekend", "Party", "Packing")); i++) {
			TestCouple.idle();
		}
		assertEquals(Arrays.asList("Long weekend", "Party", "Packing"), shown());
		assertTrue((row(2).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
	}

	private void startOnListsTab() throws Exception {
		// The PubNub service starts after the home screen, and the fragment is looked up only once
		// its tab was clicked.
		home = (HomeActivity) couple.startSignedIn();
		pubnub = couple.startPubnub();
		home.onClickTabLists(null);
		lists = (TodoListFragment) home.getSupportFragmentManager().findFragmentByTag("todolist");
	}

	/** plus, the name, Done: as the user adds a list. */
	private void addList(String name) {
		home.onClickPlus(null);
		// The field plus opens; the Done action on it submits the name.
		EditText field = (EditText) lists.getView().findViewById(R.id.todo_add_list);
		field.setText(name);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private void confirm() throws InterruptedException {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestCouple.idle();
	}

	/**
	 * Swipes the row at position open (far enough that no animation step is left, as those step by
	 * System.nanoTime) and taps the item at itemIndex of the action bar behind it.
	 */
	public static void swipeAndSelect(ListView list, int position, int itemIndex) throws InterruptedException {
		// getChildAt counts from the first visible row, hence the offset.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		// For a 320-pixel list this is 650, well past the row's width, so the swipe runs its full
		// length.
		float far = 10 + 2 * list.getWidth();
		long now = SystemClock.uptimeMillis();
		// Down, move and up are 50 ms apart on the same uptime base.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, far, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, far, y, 0));
		TestCouple.idle();
		// The row's first child holds the action items.
		View item = ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(itemIndex);
		// The tap lands at (1, 1), inside the item, 100 ms after the swipe ended.
		item.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_DOWN, 1, 1, 0));
		item.dispatchTouchEvent(MotionEvent.obtain(now, now + 250, MotionEvent.ACTION_UP, 1, 1, 0));
		TestCouple.idle();
	}

	private ListView listView() {
		return (ListView) lists.getView().findViewById(R.id.todo_list);
	}

	private TextView row(int position) {
		return (TextView) listView().getChildAt(position).findViewById(R.id.todo_list_row_name);
	}

	/** The names the rows show, top to bottom (cancelled lists show no row). */
	private List<String> shown() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < listView().getChildCount(); i++) {
			// Only SwipeableHiddenView children are list rows.
			if (listView().getChildAt(i) instanceof SwipeableHiddenView) {
				names.add(row(i).getText().toString());
			}
		}
		return names;
	}

	private List<String> waitShown(int rows) throws InterruptedException {
		return waitShown(rows, 10000);
	}

	private List<String> waitShown(int rows, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// A wall-clock deadline. The result is returned even if the count was not reached, so the
		// caller's assertion shows the actual list.
		while (shown().size() != rows && System.currentTimeMillis() < end) {
			TestCouple.idle();
		}
		return shown();
	}

	/** Waits out the rows' 500 ms slide-out until rows remain. */
	private List<String> waitGone(int rows) throws InterruptedException {
		// Up to 50 rounds, each idling and then moving the looper's clock 100 ms, five seconds in
		// all.
		for (int i = 0; i < 50 && shown().size() != rows; i++) {
			TestCouple.idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return shown();
	}

	/** What the app published for the partner on the couple's notification channel. */
	private String notices() throws Exception {
		return couple.history(couple.channel("notificationChannel")).toString();
	}

	/** A list the partner makes on the backend, with the tasks given; its id. */
	private String partnerList(String name, String... tasks) throws Exception {
		// For a partner uuid "p" the ids are "p-1", "p-2" and so on, in the order the lists are
		// made.
		String category = couple.partner.uuid() + "-" + (++nextList);
		partnerPost("/tasklist/createTaskList", "category", category, "listname", name);
		for (String task : tasks) {
			partnerPost("/task/createTask", "category", category, "summary", task);
		}
		return category;
	}

	private JSONObject partnerPost(String path, String... params) throws Exception {
		// copyOf pads the name and value pairs with four nulls, which are then filled with the
		// partner's email and token. For example, ("category", "c") becomes ("category", "c",
		// "email", the email, "access_token", the token).
		String[] all = Arrays.copyOf(params, params.length + 4);
		all[params.length] = "email";
		all[params.length + 1] = couple.partner.email;
		all[params.length + 2] = "access_token";
		all[params.length + 3] = couple.partner.token;
		return TestCouple.post(path, all);
	}

	private JSONObject backendList(String name) throws Exception {
		// Fetches all lists the partner can see and returns the first whose displayname matches,
		// or null when none does.
		JSONArray all = partnerPost("/tasklist/retrieveTaskList").getJSONObject("data").getJSONArray("tasklists");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("displayname").equals(name)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	private boolean backendHas(String name) throws Exception {
		return backendList(name) != null;
	}
}
