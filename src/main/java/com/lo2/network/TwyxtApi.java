/*
 * Each public call fills loopj RequestParams, mostly starting from authParams, and hands them to
 * get or post. Those build the URL from string resources through the application context stored by
 * init. One static client serves every call. createTask and updateTask, and deleteTask through
 * updateTask, skip the network for local tutorial ids and feed the handler a synthetic ok reply.
 * All replies are left to the caller's handler; nothing is parsed here.
 */
package com.lo2.network;

import android.content.Context;
import android.util.Log;

import com.lo2.helpers.ApiKeys;
import com.lo2.helpers.AppConfig;
import com.lo2.messenger.R;
import com.lo2.profile.ProfileField;
import com.lo2.profile.SettingsScope;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;

/**
 * Client of the app's backend. Every call is an asynchronous loopj request to the API host of the
 * current environment (AppConfig.getHostResId) plus the path of its group (user_api,
 * task_list_api, task_api, c2dm_api, calendar_api) and action. The reply goes to the handler on
 * the looper of the thread that created the handler.
 */
public class TwyxtApi {
	/**
	 * Tag under which every request URL is logged.
	 */
	static final String TAG = TwyxtApi.class.getSimpleName();

	/**
	 * One client is shared by every call of the app.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient();
	private static Context appContext;

	/**
	 * Must run before the first call; LifeOfTwo.onCreate does it.
	 */
	public static void init(Context context) {
		// Only the application context is kept, so the static field does not hold an activity.
		appContext = context.getApplicationContext();
	}

	private static String buildUrl(int pathResId, String action) {
		// The URL is the host, then the group path, then the action, joined with no separator
		// added; e.g. the user_api path plus "/signin". The resources and actions therefore supply
		// their own slashes.
		return appContext.getString(AppConfig.getHostResId(ApiKeys.API)) + appContext.getString(pathResId) + action;
	}

	/**
	 * The email and token pair that most calls send for authentication.
	 */
	private static RequestParams authParams(String email, String accessToken) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("access_token", accessToken);
		return params;
	}

	/**
	 * loopj sends GET parameters in the query string.
	 */
	private static void get(int pathResId, String action, RequestParams params, ResponseHandlerInterface handler) {
		String url = buildUrl(pathResId, action);
		Log.d(TAG, "GET " + url);
		client.get(url, params, handler);
	}

	/**
	 * loopj sends POST parameters as a form body.
	 */
	private static void post(int pathResId, String action, RequestParams params, ResponseHandlerInterface handler) {
		String url = buildUrl(pathResId, action);
		Log.d(TAG, "POST " + url);
		client.post(url, params, handler);
	}

	/**
	 * RequestParams.put replaces an existing key, so a name that appears twice keeps only its last
	 * value.
	 */
	private static RequestParams toParams(List<? extends NameValuePair> pairs) {
		RequestParams params = new RequestParams();
		for (NameValuePair pair : pairs) {
			params.put(pair.getName(), pair.getValue());
		}
		return params;
	}

	/* ==============================
	 * Account
	 */

	public static void registerUser(Context context, String email, String password, String firstName, String gender,
			ResponseHandlerInterface handler) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("firstname", firstName);
		params.put("gender", gender);
		params.put("password", password);
		// "GERMAN" only for a German default locale; every other language is sent as "ENGLISH".
		// acceptPartner uses the same rule.
		params.put("lang", Locale.getDefault().getLanguage().equals("de") ? "GERMAN" : "ENGLISH");
		post(R.string.user_api, "/signup", params, handler);
	}

	public static void requestAccessToken(String email, String password, ResponseHandlerInterface handler) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("password", password);
		post(R.string.user_api, "/signin", params, handler);
	}

	public static void loginWithFacebook(String accessToken, ResponseHandlerInterface handler) {
		RequestParams params = new RequestParams();
		params.put("accesstoken", accessToken);
		params.put("type", "facebook");
		post(R.string.user_api, "/fbSignin", params, handler);
	}

	/**
	 * Google sign-in posts to the same /fbSignin action; only the "type" value sets it apart from
	 * Facebook.
	 */
	public static void loginWithGoogle(String idToken, ResponseHandlerInterface handler) {
		RequestParams params = new RequestParams();
		params.put("accesstoken", idToken);
		params.put("type", "google");
		post(R.string.user_api, "/fbSignin", params, handler);
	}

	public static void forgotPassword(String email, ResponseHandlerInterface handler) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		get(R.string.user_api, "/forgotPassword", params, handler);
	}

	public static void fetchUserDetails(String email, String accessToken, String clientVersion, ResponseHandlerInterface handler) {
		RequestParams params = authParams(email, accessToken);
		params.put("client_version", clientVersion);
		get(R.string.user_api, "/details", params, handler);
	}

	public static void updateSettings(String email, String accessToken, Map<ProfileField, String> settings,
			ResponseHandlerInterface handler) {
		RequestParams params = authParams(email, accessToken);
		for (Map.Entry<ProfileField, String> entry : settings.entrySet()) {
			// Each ProfileField's getValue becomes the parameter name.
			params.put(entry.getKey().getValue(), entry.getValue());
		}
		post(R.string.user_api, "/updateSettings", params, handler);
	}

	public static void updateSettingsSection(String email, String accessToken, Map<String, String> settings,
			SettingsScope scope, ResponseHandlerInterface handler) {
		RequestParams params = authParams(email, accessToken);
		for (Map.Entry<String, String> entry : settings.entrySet()) {
			params.put(entry.getKey(), entry.getValue());
		}
		// Same action as updateSettings, which sends no scope.
		params.put("scope", scope.getValue());
		post(R.string.user_api, "/updateSettings", params, handler);
	}

	public static void untwyxtUser(String email, String accessToken, ResponseHandlerInterface handler) {
		post(R.string.user_api, "/untwyxt", authParams(email, accessToken), handler);
	}

	/* ==============================
	 * Partner
	 */

	public static void invitePartner(String email, String accessToken, ResponseHandlerInterface handler) {
		get(R.string.user_api, "/invitePartner", authParams(email, accessToken), handler);
	}

	public static void validatePartnerCode(String accessToken, String email, String code, ResponseHandlerInterface handler) {
		RequestParams params = authParams(email, accessToken);
		params.put("code", code);
		get(R.string.user_api, "/validatePartnerCode", params, handler);
	}

	public static void acceptPartner(String email, String accessToken, String code, ResponseHandlerInterface handler) {
		RequestParams params = authParams(email, accessToken);
		params.put("code", code);
		params.put("lang", Locale.getDefault().getLanguage().equals("de") ? "GERMAN" : "ENGLISH");
		get(R.string.user_api, "/acceptPartner", params, handler);
	}

	/* ==============================
	 * Purchases and stickers
	 */

	public static void retrievePurchases(String email, String accessToken, ResponseHandlerInterface handler) {
		get(R.string.user_api, "/purchases", authParams(email, accessToken), handler);
	}

	/**
	 * price comes before productId here; a call that swaps them still compiles.
	 */
	public static void recordPurchase(String email, String accessToken, String price, String productId,
			ResponseHandlerInterface handler) {
		RequestParams params = authParams(email, accessToken);
		params.put("price", price);
		params.put("productId", productId);
		post(R.string.user_api, "/recordPurchase", params, handler);
	}

	public static void fetchStickers(String clientVersion, ResponseHandlerInterface handler) {
		RequestParams params = new RequestParams();
		// The catalogue request carries no credentials, only the client version.
		params.put("client_version", clientVersion);
		get(R.string.user_api, "/stickers", params, handler);
	}

	/* ==============================
	 * Push relay and urgent message
	 */

	public static void sendPush(String email, String accessToken, String message, String channel,
			ResponseHandlerInterface handler) {
		RequestParams params = authParams(email, accessToken);
		params.put("message", message);
		params.put("channel", channel);
		post(R.string.c2dm_api, "/push", params, handler);
	}

	public static void bombMessage(String email, String message, JSONArray addresses, String accessToken,
			ResponseHandlerInterface handler) {
		RequestParams params = authParams(email, accessToken);
		params.put("message", message);
		// The address array is sent as its JSON text in one form field.
		params.put("addresses", addresses.toString());
		post(R.string.c2dm_api, "/userDevice/bombMail", params, handler);
	}

	/* ==============================
	 * Message archive
	 */

	/**
	 * start and end are timetokens; a null end reads back from start. photosOnly keeps only chat
	 * messages with a photo.
	 */
	public static void getArchivedMessages(String email, String accessToken, long start, Long end, int count,
			boolean favorite, boolean photosOnly, ResponseHandlerInterface handler) {
		RequestParams params = authParams(email, accessToken);
		params.put("start", start);
		if (end != null) {
			// With no end, the parameter is left out altogether rather than sent as 0.
			params.put("end", end.longValue());
		}
		params.put("limit", count);
		// The two flags go as the strings "true" and "false".
		params.put("favorite", String.valueOf(favorite));
		params.put("photos", String.valueOf(photosOnly));
		get(R.string.user_api, "/getMessagesByTypes", params, handler);
	}

	public static void fetchArchivedMessagesSilently(String email, String accessToken, long start, Long end, int count,
			boolean favorite, boolean photosOnly, ResponseHandlerInterface handler) {
		// Sends exactly the same request as getArchivedMessages.
		getArchivedMessages(email, accessToken, start, end, count, favorite, photosOnly, handler);
	}

	/**
	 * action is FAVORITE, UNFAVORITE or a MessageStatus name; the message is the one of sender at
	 * sendTime.
	 */
	public static void updateArchivedMessage(String action, String channel, String sender, long sendTime, String resource,
			String accessToken, ResponseHandlerInterface handler) {
		// Unlike the other archive calls, no email is sent; only access_token authenticates.
		RequestParams params = new RequestParams();
		params.put("action", action);
		params.put("channel", channel);
		params.put("sender", sender);
		params.put("sendTime", sendTime);
		params.put("resource", resource);
		params.put("access_token", accessToken);
		post(R.string.user_api, "/updateArchivedMessage", params, handler);
	}

	/* ==============================
	 * Calendar
	 */

	public static void saveCalendarEvent(List<? extends NameValuePair> event, boolean update, ResponseHandlerInterface handler) {
		// The update flag picks the action: /updateEvent or /addEvent.
		post(R.string.calendar_api, update ? "/updateEvent" : "/addEvent", toParams(event), handler);
	}

	public static void saveCalendarEventSync(boolean update, List<? extends NameValuePair> event, ResponseHandlerInterface handler) {
		// The same asynchronous request as saveCalendarEvent; only the argument order differs.
		saveCalendarEvent(event, update, handler);
	}

	public static void cancelCalendarEvent(List<? extends NameValuePair> event, ResponseHandlerInterface handler) {
		post(R.string.calendar_api, "/cancelEvent", toParams(event), handler);
	}

	/**
	 * The couple's events from startDate to endDate ("Y-M-D", unpadded); CalendarFetchTask.
	 */
	public static void retrieveCalendarEvents(String email, String accessToken, String startDate, String endDate,
			ResponseHandlerInterface handler) {
		RequestParams params = authParams(email, accessToken);
		// The server expects hyphenated names, such as "start-date" with "2024-3-5".
		params.put("start-date", startDate);
		params.put("end-date", endDate);
		get(R.string.calendar_api, "/retrieveEvents", params, handler);
	}

	/* ==============================
	 * To-do lists and tasks
	 */

	public static void retrieveTaskList(String email, String accessToken, ResponseHandlerInterface handler) {
		get(R.string.task_list_api, "/retrieveTaskList", authParams(email, accessToken), handler);
	}

	public static void createTaskList(String email, String accessToken, String listName, String category,
			ResponseHandlerInterface handler) {
		RequestParams params = authParams(email, accessToken);
		params.put("category", category);
		params.put("listname", listName);
		post(R.string.task_list_api, "/createTaskList", params, handler);
	}

	/**
	 * The argument order differs from createTaskList: category comes before listName, and the
	 * token comes last.
	 */
	public static void updateTaskList(String email, String category, String listName, String accessToken,
			ResponseHandlerInterface handler) {
		RequestParams params = authParams(email, accessToken);
		params.put("category", category);
		params.put("listname", listName);
		post(R.string.task_list_api, "/updateTaskList", params, handler);
	}

	public static void deleteTaskList(String email, String category, String accessToken, ResponseHandlerInterface handler) {
		RequestParams params = authParams(email, accessToken);
		params.put("category", category);
		post(R.string.task_list_api, "/deleteTaskList", params, handler);
	}

	public static void retrieveTask(String email, String category, String accessToken, ResponseHandlerInterface handler) {
		RequestParams params = authParams(email, accessToken);
		params.put("category", category);
		get(R.string.task_api, "/retrieveTask", params, handler);
	}

	public static void createTask(String email, String accessToken, String category, String summary,
			ResponseHandlerInterface handler) {
		// The category is checked before any parameters are built, so a local list never reaches
		// the server.
		if (answeredLocally(category, handler)) {
			return;
		}
		RequestParams params = authParams(email, accessToken);
		params.put("category", category);
		params.put("summary", summary);
		post(R.string.task_api, "/createTask", params, handler);
	}

	/**
	 * status is the wire code TaskRequest uses: "1" open, "2" completed, "3" cancelled.
	 */
	public static void updateTask(String email, String accessToken, String uri, String status,
			ResponseHandlerInterface handler) {
		// deleteTask passes through here too, so local tasks are also answered on the device.
		if (answeredLocally(uri, handler)) {
			return;
		}
		RequestParams params = authParams(email, accessToken);
		params.put("uri", uri);
		params.put("status", status);
		post(R.string.task_api, "/updateTask", params, handler);
	}

	/**
	 * A task is deleted by cancelling it (status 3), as TaskRequest's status codes have it.
	 */
	public static void deleteTask(String email, String accessToken, String uri, ResponseHandlerInterface handler) {
		// For example, deleting a task with a server uri posts status "3" to /updateTask.
		updateTask(email, accessToken, uri, "3", handler);
	}

	/**
	 * The tutorial list and its tasks (ids holding "localTaskUri") live on the device only: as
	 * TaskRequest does, they are answered with an ok status and no request is sent.
	 */
	private static boolean answeredLocally(String id, ResponseHandlerInterface handler) {
		// The marker may appear anywhere in the id.
		if (!id.contains("localTaskUri")) {
			return false;
		}
		// Start, success and finish follow the same order as a real reply, so the handler's
		// onStart, onSuccess and onFinish run. The success carries status 200, no headers and the
		// ok body.
		handler.sendStartMessage();
		handler.sendSuccessMessage(200, null, "{\"status\":\"ok\"}".getBytes());
		handler.sendFinishMessage();
		return true;
	}
}
