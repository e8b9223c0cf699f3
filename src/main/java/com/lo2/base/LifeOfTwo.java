/*
 * Application subclass that acts as the process-wide store for shared state: the user profile and
 * the partner derived from it, calendar months and day thumbnails, cached to-do lists, favorite
 * photos, chat threads, sticker groups and references to live activities. onCreate must run first.
 * It initialises the database helper and backend client, configures analytics and the image cache,
 * and creates the handlers that later calls post to. setProfile spreads a new profile out to
 * analytics, the photo list, the date-to-thumbnail map, saved preferences and the home screen's
 * adapter. mergeTodoList and mergeTodoTask reconcile incoming lists and tasks with the cached ones
 * by id or URI, under flags that decide what is added, overridden, removed or selected.
 */
package com.lo2.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.lo2.network.HistoryPayload;
import com.lo2.network.TwyxtApi;
import com.lo2.list.Task;
import com.lo2.list.TaskList;
import com.lo2.list.TaskStatus;
import com.lo2.list.TodoTaskActivity;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.KeepsakeActivity;
import com.lo2.messenger.MessagesOfTheDayActivity;
import com.lo2.messenger.R;
import com.lo2.messenger.emoticons.StickerInfo;
import com.lo2.e.message.ChatMessage;
import com.lo2.photos.PhotoItem;
import com.lo2.profile.PartnerInfo;
import com.lo2.profile.UserProfile;
import com.lo2.database.DatabaseHelper;
import com.lo2.helpers.DateHelper;
import com.lo2.helpers.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LifeOfTwo extends Application {

	static final String TAG = LifeOfTwo.class.getSimpleName();
	public static String userAgent = null;
	/**
	 * Filled from the package info in onCreate; it stays null if that lookup fails.
	 */
	public static String versionName = null;
	public static String os = "android";
	/**
	 * All three handlers are created in onCreate, which Android runs on the main thread, so
	 * everything posted to them runs on the main looper; they are null before onCreate.
	 */
	private Handler mainHandler;
	private Handler workerHandler;
	private Handler handler;
	/**
	 * Start-of-month times in milliseconds, one per month recorded through addDateTimestamp and
	 * looked up by containsDate.
	 */
	private ArrayList<Long> dateTimestamps;
	/**
	 * Static, so it is shared by the whole process and starts false each time the process starts;
	 * it is separate from AppConfig.debugEnabled.
	 */
	private static boolean debugMode = false;
	private Date currentDate;
	private Date selectedDate;
	private com.lo2.pubnub.StubPubnubClient pubNubClient = null;
	/**
	 * The last value accepted by setRefreshing; only a change to it posts a dialog runnable.
	 */
	boolean refreshing = false;
	private Uri cameraUri;
	private Uri shareUri;
	Activity currentActivity;
	Dialog dialog;
	int requestCode;
	private UserProfile profile;
	private TodoTaskActivity todoActivity;
	HomeActivity homeActivity;
	/**
	 * Cached to-do lists: mergeTodoList inserts new lists at the front and addTutorialList appends
	 * at the end; setTodoLists can replace the whole list, including with null.
	 */
	private ArrayList<TaskList> todoLists = new ArrayList<TaskList>();

	/**
	 * Maps the start of a day, in seconds, to the thumbnail path for that day; while it is null,
	 * updateThumbnailForDate does nothing.
	 */
	private HashMap<Long, String> thumbnailByDate;
	/**
	 * History payload whose photos and thumbnails lists are read as parallel lists; setProfile
	 * maps thumbnails only when this is set.
	 */
	private HistoryPayload photoData;
	private com.lo2.loadmonitor.LoadAverageService appState;
	/**
	 * Replaced by setProfile with the profile's favorites, so it can become null if the profile
	 * has none.
	 */
	private ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();

	private KeepsakeActivity keepsakeActivity;
	private MessagesOfTheDayActivity messagesOfTheDayActivity;
	SparseArray<ChatMessage> chatThreads;
	ChatMessage currentChat;
	private boolean sendingEnabled = false;

	private Uri pendingUri = null;
	private PartnerListener partnerListener;
	private PartnerInfo partner;

	/**
	 * The photo picked for the next chat message, until it is sent.
	 */
	public Uri getAttachedPhotoUri() {
		return pendingUri;
	}

	public void setAttachedPhotoUri(Uri uri) {
		this.pendingUri = uri;
	}

	/**
	 * The partner named by the profile last installed with setProfile; null before that.
	 */
	public PartnerInfo getPartner() {
		return partner;
	}

	/**
	 * Told when the couple becomes partnered; null while nothing listens.
	 */
	public PartnerListener getPartnerListener() {
		return partnerListener;
	}

	public Date getCurrentDate() {
		return currentDate;
	}

	public void setCurrentDate(Date currentDate) {
		this.currentDate = currentDate;

	}

	public void setCameraUri(Uri cameraUri) {
		this.cameraUri = cameraUri;
	}

	public Uri getCameraUri() {
		return cameraUri;
	}

	public void setPubNubClient(com.lo2.pubnub.StubPubnubClient pubNubClient) {
		this.pubNubClient = pubNubClient;
	}

	public com.lo2.pubnub.StubPubnubClient getPubNubClient() {
		return pubNubClient;
	}

	@Override
	@TargetApi(9)
	public void onCreate() {
		super.onCreate();

		// Must come before any DatabaseHelper.getInstance call; init throws IllegalStateException
		// if it is run a second time in the same process.
		DatabaseHelper.init(this);
		// The backend client reads its host and paths from the app's resources.
		TwyxtApi.init(this);

		// Analytics detailed settings
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setLogLevel(2);
		try {
			// Looks up the package by its explicit name rather than getPackageName(); if that
			// lookup fails, the exception is printed and analytics get no version name.
			FlurryAgent.setVersionName(String.valueOf(getPackageManager().getPackageInfo("com.lo2.messenger", 0).versionName));
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// Starts from an empty JSON profile, so getProfile is non-null before a real profile
		// arrives, until setProfile is called with null.
		profile = new UserProfile(new JSONObject());

		mainHandler = new Handler();
		handler = new Handler();
		workerHandler = new Handler();
		dateTimestamps = new ArrayList<Long>();
		try {
			// Forces the AsyncTask class to load, and so its static initialisation to run, here on
			// the main thread.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}

		try {
			// Stored in the static field, where it can be read without a context.
			versionName = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		configureImageCache();
	}

	/**
	 * Sets the image library's network and cache limits once per process; onLowMemory later clears
	 * the bitmap cache these limits govern.
	 */
	private void configureImageCache() {
		AjaxCallback.setNetworkLimit(3);
		BitmapAjaxCallback.setIconCacheLimit(100);
		BitmapAjaxCallback.setCacheLimit(100);
		// 360 * 360 * 4 = 518,400 pixels: larger images are not kept in memory.
		BitmapAjaxCallback.setPixelLimit(360 * 360 * 4);
		// With 2,000,000 pixels in total, at most three images of the maximum size fit at once (3 *
		// 518,400 = 1,555,200).
		BitmapAjaxCallback.setMaxPixelLimit(2000000);
	}

	/**
	 * Accepts null. In that case profile and partner both become null, the analytics, photo,
	 * thumbnail and preference steps are skipped, and only the UI refresh check still runs.
	 */
	public void setProfile(UserProfile profile) {
		this.profile = profile;
		// The partner the new profile names; the profile loaders reset() the previous one first.
		partner = profile == null ? null
				: new PartnerInfo(new JSONObject(Collections.singletonMap("uuid", profile.getPartnerUuid())));
		if (profile != null) {
			// Reports 1 for a male profile and 0 otherwise.
			FlurryAgent.setGender(profile.isMale() ? (byte) 0x1 : (byte) 0x0);
			if (profile.getBirthdayDate() != null) {
				// Age is measured up to the time DateHelper.getServerTime returns, not the device
				// clock, and is skipped when the profile has no birthday.
				FlurryAgent.setAge(DateHelper.yearsBetween(profile.getBirthdayDate(), new Date(DateHelper.getServerTime())));
			}

			// This replaces the photo list before the loop below reads it; if getFavorites returns
			// null or an empty list, no thumbnails are mapped.
			setPhotos(profile.getFavorites());

			if (photos != null && !photos.isEmpty() && photoData != null) {
				for (Iterator<PhotoItem> i = photos.iterator(); i.hasNext();) {
					String path = i.next().getPath();

					updateThumbnailForDate(path);
				}
			}

			// Writes to the same private preferences file getAccessToken reads; commit() saves
			// synchronously on the calling thread.
			SharedPreferences settings = getSharedPreferences("Twyxt", MODE_PRIVATE);
			settings.edit().putString("partnerDisplayName", profile.getFirstName()).commit();
		}
		// The UI refresh runs only when the home activity exists and getMessageAdapter returns
		// non-null. It is posted to that activity's UI thread.
		if (homeActivity != null && homeActivity.getMessageAdapter() != null) {
			homeActivity.runOnUiThread(new AdapterRefreshRunnable(this));
		}
	}

	/**
	 * Treats photoData.photos and photoData.thumbnails as parallel lists: the index of the match
	 * in images selects the thumbnail. Photos are matched by object key. Only the first match is
	 * recorded. The caller must ensure photoData is non-null.
	 */
	private void updateThumbnailForDate(String path) {
		// With no map installed, the call is a no-op even when photoData matches.
		if (thumbnailByDate != null) {
			String pathString = ImageUtils.extractObjectKey(path);
			for (int j = 0; j < photoData.photos.size(); j++) {
				String tempPathString = ImageUtils.extractObjectKey(photoData.photos.get(j).getPath());

				if (pathString.equals(tempPathString)) {
					Log.v(TAG, "setFaveToCalThumbs: " + j + " " + pathString);
					PhotoItem tempPi = photoData.thumbnails.get(j);
					// The thumbnail id is treated as seconds: it is multiplied by 1000, taken to
					// the start of its day and divided back to seconds for the key. For example,
					// if startOfDay maps 90,000,000 ms to 86,400,000 ms, the id 90,000 yields the
					// key 86,400.
					Date createdDate = DateHelper.startOfDay(new Date(tempPi.getId() * 1000L));
					// put replaces any earlier path for the same day, so among favorites on one
					// day the last one processed wins.
					thumbnailByDate.put(createdDate.getTime() / 1000, tempPi.getPath());

					break;
				}
			}
		}
	}

	/**
	 * Posts to the handler made in onCreate, so the calendar refresh runs later on the main
	 * looper, not inside this call.
	 */
	public void scheduleUiUpdate() {
		handler.post(new CalendarRefreshRunnable(this));
	}

	public void setSelectedDate(Date selectedDate) {
		this.selectedDate = selectedDate;
	}

	public UserProfile getProfile() {
		return profile;
	}

	public Date getSelectedDate() {
		return selectedDate;
	}

	/**
	 * Reads the private preferences file that setProfile also writes; the empty string is the
	 * default when no token is stored.
	 */
	public String getAccessToken() {
		SharedPreferences settings = getSharedPreferences("Twyxt", MODE_PRIVATE);
		return (settings.getString("access_token", ""));
	}

	public Uri getShareUri() {
		return shareUri;
	}

	public void setShareUri(Uri shareUri) {
		this.shareUri = shareUri;
	}

	/**
	 * Posts only on a real change, so repeated calls with the same value queue nothing. The field
	 * changes at once, while the dialog update runs later on the main looper.
	 */
	public void setRefreshing(boolean refreshing) {
		if (this.refreshing != refreshing) {
			this.refreshing = refreshing;
			mainHandler.post(new FreezeDialogRunnable(this, refreshing));
		}
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * Clears background drawable callbacks depth-first, then empties each ViewGroup once its
	 * children are done; the children must be visited before removeAllViews, which would leave
	 * nothing to walk. AdapterView is excluded, and its children are not visited, because its
	 * removeAllViews throws UnsupportedOperationException. v must be non-null.
	 */
	public void releaseViewTree(View v) {
		if (v.getBackground() != null) {
			v.getBackground().setCallback(null);
		}
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				releaseViewTree(((ViewGroup) v).getChildAt(i));
			}
			((ViewGroup) v).removeAllViews();
		}
	}

	public Handler getWorkerHandler() {
		return workerHandler;
	}

	/**
	 * isCalendar chooses only the title; the message, both buttons and the cancel behaviour are
	 * the same in both cases. builder.show() builds and displays the dialog at once, so the call
	 * belongs on the UI thread with a live activity.
	 */
	public void showFeatureUnavailableDialog(final Activity activity, boolean isCalendar) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (isCalendar) {
			builder.setTitle(R.string.featureUnavailableTitle);
		} else {
			builder.setTitle(R.string.resend_invitation_lbl_body);
		}
		builder.setMessage(R.string.featureUnavailableBody);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.yes, new NoOpClickListener(this));
		builder.setNegativeButton(R.string.no_ill_wait, new AlertDismissListener(this, builder));
		AlertDialog alertDialog = builder.show();
		alertDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * Both this and containsDate key on DateHelper.startOfMonth(date), so dates it maps to the
	 * same instant share one entry. For example, if 3 and 28 March map to the same start time, the
	 * second add does nothing.
	 */
	public void addDateTimestamp(Date date) {
		if (!containsDate(date)) {
			dateTimestamps.add(DateHelper.startOfMonth(date).getTime());
		}
	}

	public boolean containsDate(Date date) {
		return dateTimestamps.contains(DateHelper.startOfMonth(date).getTime());
	}

	public void clearDates() {
		dateTimestamps.clear();
	}

	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setTodoLists(ArrayList<TaskList> todoLists) {
		this.todoLists = todoLists;
	}

	public ArrayList<TaskList> getTodoLists() {
		return todoLists;
	}

	/**
	 * With these flags a list is never added, because skipNew is true. A cached list with the same
	 * id is renamed, or removed when the incoming list is CANCELLED. The result is true exactly
	 * when that id was already cached.
	 */
	public boolean addTodoList(TaskList list) {
		return mergeTodoList(list, false, false, false, true, true);
	}

	/**
	 * Matches on list id. For a cached match the result is true. If either override flag is set,
	 * an incoming CANCELLED list (unless withCancelled) removes the cached list; otherwise the
	 * status and/or name are copied onto the cached object, which is kept. With neither flag,
	 * nothing changes. With no match and skipNew false, the list is inserted if it is not
	 * CANCELLED or withCancelled is set, and true is returned. Otherwise the result is false.
	 */
	public boolean mergeTodoList(TaskList list, boolean withCancelled, boolean overrideStatus, boolean selectNewLists, boolean overrideTitle, boolean skipNew) {
		boolean returnValue = false;
		String selfLink = list.getListId();
		Log.d(TAG, "Adding list: " + list.getListName());
		for (int i = 0; i < todoLists.size(); i++) {
			if (selfLink.equals(todoLists.get(i).getListId())) {
				Log.d(TAG, "Duplicate category(tid) for list " + list.getListName());
				returnValue = true;
				if (overrideStatus || overrideTitle) {
					if (!withCancelled && list.getStatus() == TaskStatus.CANCELLED) {
						Log.d(TAG, "Deleted list: " + todoLists.get(i).getListName());
						// Removing at i is harmless to the loop because the method returns right
						// after, before i is used again.
						todoLists.remove(i);
					} else {
						if (overrideStatus) {
							todoLists.get(i).setStatus(list.getStatus());
							Log.d(TAG, "Overriden status of list '" + todoLists.get(i).getListName() + "'. New status: " + list.getStatus());
						}
						if (overrideTitle) {
							Log.d(TAG, "Overriden name of list '" + todoLists.get(i).getListName() + "'. New name: " + list.getListName());
							todoLists.get(i).setListName(list.getListName());
						}
						// Selection depends on the incoming list's status, not the cached one.
						if (selectNewLists && list.getStatus() == TaskStatus.NEEDS_ACTION) {
							todoLists.get(i).setSelected(true);
						}
					}
				} else {
					Log.d(TAG, "List '" + list.getListName() + "' NOT added because of duplicate. (already in cache)");
				}
				return returnValue;
			}
		}
		if (!skipNew) {
			if (withCancelled || list.getStatus() != TaskStatus.CANCELLED) {
				returnValue = true;
				if (selectNewLists && list.getStatus() == TaskStatus.NEEDS_ACTION) {
					list.setSelected(true);
				}
				// Index 0 puts the most recently merged lists first; the incoming object itself is
				// stored.
				todoLists.add(0, list);
				Log.d(TAG, "List '" + list.getListName() + "' successfully added.");
			} else {
				Log.d(TAG, "List '" + list.getListName() + "' NOT added. status==CANCELLED");
			}
		}
		return returnValue;
	}

	/**
	 * Places a task into the first cached list whose id equals the task's list id; if none
	 * matches, the task is dropped with no log. Inside that list the task is matched by URI. With
	 * overrideStatus a match is updated, or removed when it is CANCELLED and withCancelled is
	 * false; without it the match is left unchanged. An unmatched task goes to the front unless it
	 * is CANCELLED and withCancelled is false.
	 */
	public void mergeTodoTask(Task task, boolean withCancelled, boolean overrideStatus, boolean selectNewTasks, boolean overrideTitle) {
		boolean skip = false;
		TaskList templist;
		String parentId = task.getListId();
		Log.d(TAG, "Adding task: " + task.getTitle());
		for (Iterator<TaskList> i = todoLists.iterator(); i.hasNext();) {
			templist = i.next();
			if (parentId.equals(templist.getListId())) {
				List<Task> tasks = templist.getTasks();
				for (int j = 0; j < tasks.size(); j++) {
					Task temptask = tasks.get(j);
					if (task.getUri().equals(temptask.getUri())) {
						Log.d(TAG, "Duplicate uri for task " + task.getTitle());
						if (overrideStatus) {
							// The timestamp is copied even when the task is about to be removed
							// below.
							tasks.get(j).setTimestamp(task.getTimestamp());
							if (withCancelled || task.getStatus() != TaskStatus.CANCELLED) {
								tasks.get(j).setStatus(task.getStatus());
								if (overrideTitle) {
									tasks.get(j).setTitle(task.getTitle());
								}
								Log.d(TAG, "Overriden status of task '" + tasks.get(j).getTitle() + "'. New status: " + task.getStatus());
								// A NEEDS_ACTION task reopens a COMPLETED list; a completed task
								// does not close the list here.
								if (templist.getStatus() == TaskStatus.COMPLETED && task.getStatus() == TaskStatus.NEEDS_ACTION) {
									templist.setStatus(TaskStatus.NEEDS_ACTION);
								}
								if (selectNewTasks && templist.getStatus() == TaskStatus.NEEDS_ACTION && task.getStatus() != TaskStatus.CANCELLED) {
									templist.setSelected(true);
								}
							} else {
								Log.d(TAG, "Deleted task: " + tasks.get(j).getTitle());
								// The break that follows stops the scan, so the indices shifted by
								// this removal are not revisited.
								tasks.remove(j);
								if (selectNewTasks && templist.getStatus() == TaskStatus.NEEDS_ACTION) {
									templist.setSelected(true);
								}
							}
						} else {
							Log.d(TAG, "Task '" + task.getTitle() + "' NOT added because of duplicate. (already in cache)");
						}
						skip = true;
						break;
					}
				}
				if (!skip) {
					if (withCancelled || task.getStatus() != TaskStatus.CANCELLED) {
						if (selectNewTasks && templist.getStatus() == TaskStatus.NEEDS_ACTION && task.getStatus() != TaskStatus.CANCELLED) {
							templist.setSelected(true);

						}
						templist.addTaskAt(0, task);
						Log.d(TAG, "Successfully added task '" + task.getTitle() + "' to list: " + templist.getListName());
					} else {
						Log.d(TAG, "Task '" + task.getTitle() + "' NOT added. status==CANCELLED");
					}
				}
				// Only the first list with a matching id is examined; later lists with the same id
				// are never searched.
				break;
			}
		}
	}

	public void setTodoActivity(TodoTaskActivity activity) {
		todoActivity = activity;
	}

	public TodoTaskActivity getTodoActivity() {
		return todoActivity;
	}

	public void setHomeActivity(HomeActivity activity) {
		homeActivity = activity;
	}

	public HomeActivity getHomeActivity() {
		return homeActivity;
	}

	/**
	 * Appends at the end, unlike mergeTodoList, and does no duplicate check, so each call adds
	 * another tutorial list. The total count of 4 matches the four tasks added.
	 */
	public void addTutorialList() {
		if (todoLists != null) {
			TaskList list = new TaskList(getString(R.string.todo_tutorial_list), "localTaskUri1");
			list.addTask(new Task(getString(R.string.todo_tutorial_task_1), "localTaskUri1"));
			list.addTask(new Task(getString(R.string.todo_tutorial_task_2), "localTaskUri2"));
			list.addTask(new Task(getString(R.string.todo_tutorial_task_3), "localTaskUri3"));
			list.addTask(new Task(getString(R.string.todo_tutorial_task_4), "localTaskUri4"));
			list.setTotalCount(4);
			todoLists.add(list);
		}
	}

	/**
	 * The map is kept by reference, so the entries updateThumbnailForDate adds are visible to
	 * whoever supplied it.
	 */
	public void setThumbnailByDate(HashMap<Long, String> thumbData) {
		thumbnailByDate = thumbData;
	}

	public HashMap<Long, String> getThumbnailByDate() {
		return thumbnailByDate;
	}

	public void setPhotoData(HistoryPayload photoData) {
		this.photoData = photoData;
	}

	public ArrayList<PhotoItem> getPhotos() {
		return photos;
	}

	public void setPhotos(ArrayList<PhotoItem> photos) {
		this.photos = photos;
	}

	public HistoryPayload getPhotoData() {
		return photoData;
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

	public static void enableDebugMode() {
		debugMode = true;
	}

	public static void disableDebugMode() {
		debugMode = false;
	}

	public com.lo2.loadmonitor.LoadAverageService getAppState() {
		return appState;
	}

	public void setKeepsakeActivity(KeepsakeActivity a) {
		keepsakeActivity = a;
	}

	public KeepsakeActivity getKeepsakeActivity() {
		return keepsakeActivity;
	}

	public void setMessagesOfTheDayActivity(MessagesOfTheDayActivity a) {
		messagesOfTheDayActivity = a;
	}

	public MessagesOfTheDayActivity getMessagesOfTheDayActivity() {
		return messagesOfTheDayActivity;
	}

	public void setChatThreads(SparseArray<ChatMessage> chatThreads) {
		this.chatThreads = chatThreads;
	}

	public SparseArray<ChatMessage> getChatThreads() {
		return chatThreads;
	}

	public void setCurrentChat(ChatMessage currentChat) {
		this.currentChat = currentChat;
	}

	public ChatMessage getCurrentChat() {
		return currentChat;
	}

	public void setSendingEnabled(boolean sendingEnabled) {
		this.sendingEnabled = sendingEnabled;
	}

	public boolean isSendingEnabled() {
		return sendingEnabled;
	}

	@Override
	public void onLowMemory() {
		// The bitmap cache is cleared before the callback is passed on to the framework.
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	/**
	 * Sticker arrays keyed by group name; putMessages replaces the array for an existing group,
	 * and getMessageCache returns the live map itself.
	 */
	private Map<String, StickerInfo[]> messageCache = new HashMap<String, StickerInfo[]>();

	public Map<String, StickerInfo[]> getMessageCache() {
		return messageCache;
	}

	public void putMessages(String groupName, StickerInfo[] messages) {
		messageCache.put(groupName, messages);
	}

}
