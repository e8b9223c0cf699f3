/*
 * Runs one request to the account server per execution. On the background thread it builds the
 * form parameters for the chosen request type and sends them with GET, POST or PUT. For logins it
 * also stores the returned account in the "Twyxt" shared preferences and connects the chat client
 * held by the application. Back on the UI thread it parses the JSON reply, shows toasts, logs
 * analytics and starts follow-up work. configure must run before execute, because it sets the
 * request type, activity, preferences and application object that later steps read. A progress
 * dialog opened in onPreExecute is closed in handleResponse.
 */
package com.lo2.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.ApiKeys;
import com.lo2.helpers.AppConfig;
import com.lo2.helpers.DateHelper;
import com.lo2.database.ChatDatabase;
import com.lo2.imagecache.CacheCleaner;
import com.lo2.messenger.InvitePartnerActivity;
import com.lo2.messenger.R;
import com.lo2.profile.UserProfile;
import com.lo2.pubnub.StubPubnubClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AsyncTask instance can run only once, so every follow-up request below is made by a fresh
 * instance.
 */
public class PartnerNameTask extends AsyncTask
{
	/**
	 * loadState appends "-" and the request type name, e.g. "PartnerNameTask-SETTINGS".
	 */
	private String logTag = PartnerNameTask.class.getSimpleName();

	/**
	 * When false, no dialog is shown, and handleResponse lets a failed login or settings fetch
	 * continue into the success handling.
	 */
	private boolean showProgress;
	/**
	 * Stays null unless onPreExecute could show a dialog; handleResponse checks it before
	 * dismissing.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Set only when configure receives an Activity; paths that finish it, cast it or show a dialog
	 * need an activity-based configure.
	 */
	private Activity activity;

	/**
	 * Selects the builder in performRequest, the endpoint, the dialog text and the reply handling;
	 * configure sets it to SETTINGS.
	 */
	private ApiRequestType requestType;
	/**
	 * Optional listener, told onFinished after a failed reply and onProgress(0) after a shared
	 * settings save.
	 */
	private CalendarTaskCallback callback;

	private SharedPreferences prefs;
	/**
	 * Login email saved before this run; handleLoginResponse compares it with the server's email
	 * to decide whether to wipe the previous account's data.
	 */
	private String savedEmail;

	private String email;
	private String password;
	private String firstName;
	private String gender;
	private String xmppUsername;
	private String xmppPassword;
	private String partnerUsername;
	private String fbAccessToken;
	private String fbTokenExpires;
	private String code;
	private String deviceUid;
	private String uuid;

	private String threadId;
	/**
	 * Paging values sent as the offset and limit parameters of the message queries.
	 */
	private int offset;
	private int limit;
	private boolean includeVersion;
	/**
	 * Sent as decimal start and end parameters for GET_MSGS_OF_DAY.
	 */
	private long startTime, endTime;

	private LifeOfTwo app;

	/**
	 * When set, completeLogin returns a fixed ok reply without connecting, and handleResponse
	 * skips the analytics user id and calendar fetch.
	 */
	private boolean skipXmpp;
	/**
	 * Marks a Facebook login as a sign-up: it changes the dialog text and analytics events,
	 * rejects an account whose isNew is 0, and adds the tutorial list for a new user.
	 */
	private boolean facebookSignup;
	/**
	 * Like facebookSignup, adds the tutorial list when a different account logs in.
	 */
	private boolean clearCache;

	private String sharedSettings;

	@Override
	protected Object doInBackground(Object[] items)
	{
		// execute() on this raw task passes an Object[], which is no Void[]; no parameter is read.
		return performRequest();
	}

	@Override
	protected void onPostExecute(Object response)
	{
		handleResponse((String) response);
	}

	/**
	 * Request building and reply handling both read prefs and app, so this must run first;
	 * configure calls it after setting requestType so the log tag carries the type.
	 */
	private void loadState(Context context)
	{
		prefs = context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
		app = (LifeOfTwo) context.getApplicationContext();
		savedEmail = prefs.getString("userLO2Email", "");

		if (requestType != null)
			logTag = logTag.concat("-").concat(requestType.name());
	}

	/**
	 * Runs on the background thread and returns the raw reply text. It returns null when no type
	 * was set or the type has no case here (SETTINGS_SAVE). For the two login types, the server
	 * reply is replaced by what handleLoginResponse returns.
	 */
	protected String performRequest(Void... params)
	{
		String response = null;
		if (requestType == null)
		{
			Log.w(logTag, "Before executing the AsyncTask, set the request parameters first by calling one of its public methods.");
			// A null result makes handleResponse report a connection error.
			return null;
		}
		else
			Log.d(logTag, requestType + "...");

		switch (requestType)
		{
		case SIGNUP:
			response = signupRequest(email, firstName, gender, password);
			break;
		case MANUAL_LOGIN:
			response = loginRequest(email, password);
			// Parses the login reply, stores the account and connects the chat client, all still
			// off the UI thread.
			response = handleLoginResponse(response);
			break;
		case FB_LOGIN:
			response = facebookLoginRequest(fbAccessToken, fbTokenExpires);
			response = handleLoginResponse(response);
			break;
		case XMPP_LOGIN:
			response = completeLogin(firstName, xmppUsername, xmppPassword, partnerUsername);
			// Starts a silent SETTINGS fetch for the stored email from this background thread.
			new PartnerNameTask().configure(activity, false).execute(new Void[0]);
			break;
		case INVITE:
			response = inviteRequest(email);
			break;
		case ACCEPT:
			response = acceptRequest(email, code);
			break;
		case CONFIRM_ACCEPT:
			response = confirmAcceptRequest(email, code);
			break;
		case FORGOT_PASSWORD:
			response = forgotPasswordRequest(email);
			break;
		case SETTINGS:
			response = settingsRequest(email);
			break;
		case RESEND_CONFIRM_EMAIL:
			response = resendRequest(email, uuid);
			break;
		case GET_ARCHIVE_ACTIVITY_LIST:
			response = archiveActivityRequest(uuid, offset, limit, includeVersion);
			break;
		case GET_ARCHIVE_MESSAGES:
			response = archiveMessagesRequest(uuid, threadId, offset, limit);
			break;
		case REG_PUSH:
			response = registerDevice(deviceUid);
			break;
		case GET_MSGS_OF_DAY:
			response = messagesOfDayRequest(uuid, offset, limit, startTime, endTime, includeVersion);
			break;
		case GET_FAVE_MSGS:
			response = favoritesRequest(uuid, offset, limit, includeVersion);
			break;
		case SET_SHARED_SETTINGS:
			response = sharedSettingsRequest(email, sharedSettings);
			break;
		}

		return response;
	}

	/**
	 * Runs on the UI thread before the request and builds a dialog only when showProgress is set.
	 * For logins, facebookSignup switches the text to the sign-up wording.
	 */
	@Override
	protected void onPreExecute()
	{
		if (showProgress)
		{
			String msg;
			switch (requestType)
			{
			case SIGNUP:
				msg = "Signing up...";
				break;
			case MANUAL_LOGIN:
			case FB_LOGIN:
			{
				msg = facebookSignup ? "Signing up..." : activity.getString(R.string.logging_in);
			}
				break;
			case INVITE:
				msg = "Generating invitation code...";
				break;
			case ACCEPT:
				msg = activity.getString(R.string.please_wait);
				break;
			case CONFIRM_ACCEPT:
				msg = "Accepting invitation...";
				break;
			case FORGOT_PASSWORD:
				msg = "Sending a confirmation link to your email...";
				break;
			case RESEND_CONFIRM_EMAIL:
				msg = "Resending confirmation email...";
				break;
			default:
				msg = app.getString(R.string.please_wait);
				break;
			}
			// A finishing activity can't host a new dialog, so progressDialog stays null then.
			if (activity != null && !activity.isFinishing())
				progressDialog = ProgressDialog.show(activity, null, msg);
		}
	}

	/**
	 * UI-thread half. A null or unparsable reply becomes a connection error; a status other than
	 * "1" becomes an error toast. Both failures call callback.onFinished and trackFailure and
	 * normally return early. Otherwise it logs success and runs the follow-up for the type.
	 */
	protected void handleResponse(String response)
	{
		Log.d(logTag, response == null ? "NULL" : response);

		// Push registration reports nothing to the user.
		if (requestType == ApiRequestType.REG_PUSH)
			return;

		if (progressDialog != null && progressDialog.isShowing())
			try
			{
				// Dismissing a dialog whose window is gone throws IllegalArgumentException; it is
				// swallowed so the reply is still handled.
				progressDialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
			}
		JSONObject json = null;
		// A null reply and a reply that isn't a JSON object both leave json null.
		if (response != null)
			try
			{
				json = new JSONObject(response);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

		if (json == null)
		{
			// For silent logins and settings fetches, control passes on to trackSuccess and the
			// type switch with json still null. updateProfile then stores nothing, and the login
			// cases still start a settings task.
			showToast(app.getString(R.string.error_connection));
			if (callback != null)
				callback.onFinished();

			trackFailure();

			// Silent logins and silent settings fetches go on despite the connection error
			if (!(requestType == ApiRequestType.MANUAL_LOGIN && !showProgress)
					&& !(requestType == ApiRequestType.FB_LOGIN && !showProgress)
					&& !(requestType == ApiRequestType.XMPP_LOGIN && !showProgress)
					&& !(requestType == ApiRequestType.SETTINGS && !showProgress))
				return;
		}
		else
		{
			String server_msg = json.optString("server_message", null);
			if (server_msg != null)
				showToast(server_msg);

			// Compared as text: a missing status reads as "" and fails, while {"status":1} passes
			// because optString turns the number into "1".
			if (!json.optString("status").equalsIgnoreCase("1"))
			{
				// Phrases are matched by substring in this order, so a message with two phrases
				// gets the first match's toast. A missing error reads as "" and shows the generic
				// text.
				String error = json.optString("error");
				if (error.contains("User already exists"))
					showToast(app.getString(R.string.error_registered_already));
				else if (error.contains("Partner already exists with another user"))
					showToast(app.getString(R.string.error_email_partner_already_used));
				else if (error.contains("Invalid email") || error.contains("User does not exist") || error.contains("Email is not registered"))
					showToast(app.getString(R.string.error_account_non_existent));
				else if (error.contains("Incorrect password"))
					showToast(app.getString(R.string.error_password_incorrect));
				else if (error.contains("Invitation code is invalid"))
					showToast(app.getString(R.string.error_invalid_code));
				else
					showToast(error.equals("") ? app.getString(R.string.error_generic) : error);
				if (callback != null)
					callback.onFinished();

				trackFailure();
				return;
			}
		}

		// Reached on status "1", or with json null for the silent cases kept above.
		trackSuccess();
		switch (requestType)
		{
		case SIGNUP:
		{
			// Closes the sign-up screen, then seeds the hovertip counters.
			activity.finish();

			saveHovertipDefaults();

			onLoginFinished();
		}
			break;

		case MANUAL_LOGIN:
		case FB_LOGIN:
		{
			// A fresh task fetches the account details with a dialog; with skipXmpp set, the
			// fall-through into XMPP_LOGIN is skipped.
			new PartnerNameTask().configure(activity, true).execute(new Void[0]);
			if (skipXmpp)
				return;
		}
		case XMPP_LOGIN:
			// Login cases fall through to here when skipXmpp is off.
			FlurryAgent.setUserId(email);

			fetchCurrentMonthEvents();
			break;
		case INVITE:
		{
			try
			{
				// A missing code throws and gives the generic toast; the cast assumes the task was
				// configured from an InvitePartnerActivity.
				String invitationCode = json.getString("code");
				((InvitePartnerActivity) activity).showInvitationCodeReceived(invitationCode);

			}
			catch (JSONException e)
			{
				showToast(app.getString(R.string.error_generic) + "hey!");
				e.printStackTrace();
			}
		}
			break;
		case ACCEPT:
		{
			try
			{
				// A missing data object or displayname throws and gives the generic toast.
				String partnerName = json.getJSONObject("data").getString("displayname");
				((InvitePartnerActivity) activity).showConfirmAccept(partnerName);
			}
			catch (JSONException e)
			{
				showToast(app.getString(R.string.error_generic));
				e.printStackTrace();
			}

		}
			break;
		case CONFIRM_ACCEPT:
		{
			// Fills the stored display name (default empty) into the account-created message.
			showToast(String.format(app.getString(R.string.notification_account_created), prefs.getString("userDisplayName", "")));
			((InvitePartnerActivity) activity).showPartneredView();
		}
			break;
		case FORGOT_PASSWORD:
		{
			showToast(app.getString(R.string.forgotPassSuccess));

		}
			break;
		case SETTINGS:
		{
			// Parses the reply a second time to build the profile.
			updateProfile(response);
		}
			break;
		case RESEND_CONFIRM_EMAIL:
		{
			showToast(app.getString(R.string.resendConfirmEmailSuccess));
			// The email used for the resend becomes the saved login email, both in preferences and
			// in the current profile.
			prefs.edit().putString("userLO2Email", email).commit();
			app.getProfile().setEmail(email);
		}
			break;
		case GET_ARCHIVE_ACTIVITY_LIST:
		{
			try
			{
				Log.v("GET_ARCHIVE", json.toString(1));

				StubPubnubClient pubNubClient = app.getPubNubClient();
				if (pubNubClient != null)
				{
					JSONArray pastMessages = json.getJSONArray("data");
					String myUsername = prefs.getString("userLO2Email", "");
					String partnerUsername = prefs.getString("partnerTwyxtUsername", "");
					String channel = "chat_";

					// compareTo < 1 means the local name sorts first or equal, so the lower name
					// always comes first: with "a@h" and "b@h", either side gets "chat_a@h_b@h".
					if (myUsername.compareTo(partnerUsername) < 1)
						channel = channel.concat(myUsername).concat("_").concat(partnerUsername);
					else
						channel = channel.concat(partnerUsername).concat("_").concat(myUsername);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				callback.onFinished();
			}
		}
			break;
		case GET_ARCHIVE_MESSAGES:
		{
			try
			{
				// Throws when data is missing or isn't an object; the exception is only printed.
				JSONObject data1 = json.getJSONObject("data");
				StubPubnubClient pubNubClient = app.getPubNubClient();
				if (pubNubClient == null)
					Log.e(logTag, "XMPP Manager is null");

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
			break;
		case GET_MSGS_OF_DAY:
		case GET_FAVE_MSGS:
		{
			try
			{
				Log.v("GET_ARCHIVE", json.toString(1));

				StubPubnubClient pubNubClient = app.getPubNubClient();
				if (pubNubClient != null)
				{
					JSONArray pastMessages = json.getJSONArray("data");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				callback.onFinished();
			}
		}
			break;
		case SET_SHARED_SETTINGS:
			// A successful save is reported through onProgress(0), not onFinished.
			if (callback != null)
				callback.onProgress(0);
			break;
		}
	}

	/**
	 * Logs a Flurry event for three outcomes: email sign-up, Facebook sign-up and a valid
	 * invitation code. Other types log nothing.
	 */
	private void trackSuccess()
	{
		if (requestType == ApiRequestType.SIGNUP)
		{
			Map<String, String> analyticsClick = new HashMap<String, String>();
			analyticsClick.put("ACTION", "SIGN_UP_EMAIL_SUCCESS");
			FlurryAgent.logEvent("AUTH_NEW_ACCOUNT", analyticsClick);
		}
		else if (requestType == ApiRequestType.FB_LOGIN && facebookSignup)
		{
			Map<String, String> analyticsClick = new HashMap<String, String>();
			analyticsClick.put("ACTION", "SIGN_UP_FB_SUCCESS");
			FlurryAgent.logEvent("AUTH_NEW_ACCOUNT", analyticsClick);
		}
		else if (requestType == ApiRequestType.ACCEPT)
		{
			Map<String, String> analyticsClick = new HashMap<String, String>();
			analyticsClick.put("ACTION", "INPUT_CODE_SUCCESS");
			FlurryAgent.logEvent("AUTH_INVITED_ME", analyticsClick);
		}
	}

	/**
	 * Same three cases as trackSuccess with FAILED actions, called for connection errors and
	 * server errors alike.
	 */
	private void trackFailure()
	{
		if (requestType == ApiRequestType.SIGNUP)
		{
			Map<String, String> analyticsClick = new HashMap<String, String>();
			analyticsClick.put("ACTION", "SIGN_UP_EMAIL_FAILED");
			FlurryAgent.logEvent("AUTH_NEW_ACCOUNT", analyticsClick);
		}
		else if (requestType == ApiRequestType.FB_LOGIN && facebookSignup)
		{
			Map<String, String> analyticsClick = new HashMap<String, String>();
			analyticsClick.put("ACTION", "SIGN_UP_FB_FAILED");
			FlurryAgent.logEvent("AUTH_NEW_ACCOUNT", analyticsClick);
		}
		else if (requestType == ApiRequestType.ACCEPT)
		{
			Map<String, String> analyticsClick = new HashMap<String, String>();
			analyticsClick.put("ACTION", "INPUT_CODE_FAILED");
			FlurryAgent.logEvent("AUTH_INVITED_ME", analyticsClick);
		}

	}

	/**
	 * Sets both hovertip counters to 3; commit writes synchronously.
	 */
	private void saveHovertipDefaults()
	{
		prefs.edit()
				.putInt("showHovertipOffline", 3)
				.putInt("showHovertipOnlineWithKissTutorial", 3)
				.commit();
	}

	/**
	 * Joins the API host string from AppConfig.getHostResId, the c2dm path for REG_PUSH or the
	 * user path otherwise, and an endpoint per type. The three message-list types share
	 * /getMessagesByTypes. A type without a case gets only host plus base path.
	 */
	private String buildUrl(ApiRequestType requestType)
	{
		StringBuilder url = new StringBuilder();
		url.append(app.getString(AppConfig.getHostResId(ApiKeys.API)));
		url.append(app.getString(requestType == ApiRequestType.REG_PUSH ? R.string.c2dm_api : R.string.user_api));
		switch (requestType)
		{
		case SIGNUP:
			url.append("/signup");
			break;
		case MANUAL_LOGIN:
			url.append("/signin");
			break;
		case FB_LOGIN:
			url.append("/fbSignin");
			break;
		case INVITE:
			url.append("/invitePartner");
			break;
		case ACCEPT:
			url.append("/validatePartnerCode");
			break;
		case CONFIRM_ACCEPT:
			url.append("/acceptPartner");
			break;
		case FORGOT_PASSWORD:
			url.append("/forgotPassword");
			break;
		case SETTINGS:
			url.append("/details");
			break;
		case RESEND_CONFIRM_EMAIL:
			url.append("/resend");
			break;
		case GET_ARCHIVE_ACTIVITY_LIST:
		case GET_MSGS_OF_DAY:
		case GET_FAVE_MSGS:
			url.append("/getMessagesByTypes");
			break;
		case GET_ARCHIVE_MESSAGES:
			url.append("/getMessagesByThreadId");
			break;
		case REG_PUSH:
			url.append("/userDevice");
			break;
		case SET_SHARED_SETTINGS:
			url.append("/setting/sharedSetting");
			break;
		case SETTINGS_SAVE:
			url.append("/updateSettings");
			break;
		}

		return url.toString();
	}

	private String signupRequest(String email, String firstName, String gender, String password)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("firstname", firstName));
		params.add(new BasicNameValuePair("gender", gender));
		params.add(new BasicNameValuePair("password", password));
		String osLanguage = Locale.getDefault().getLanguage();
		// Locale language codes drop the country, so "de_AT" gives "de" and GERMAN, while "fr"
		// gives ENGLISH.
		String lang = osLanguage.equals("de") ? "GERMAN" : "ENGLISH";
		params.add(new BasicNameValuePair("lang", lang));

		String url = buildUrl(ApiRequestType.SIGNUP);
		String response = AppConfig.httpPost(url, params);
		return response;
	}

	/**
	 * POSTs the typed credentials; the raw reply goes to handleLoginResponse.
	 */
	private String loginRequest(String email, String password)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));

		String url = buildUrl(ApiRequestType.MANUAL_LOGIN);
		String response = AppConfig.httpPost(url, params);
		return response;
	}

	/**
	 * Sends the Facebook token and its expiry, with type fixed to facebook.
	 */
	private String facebookLoginRequest(String accessToken, String expires)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("accesstoken", accessToken));
		params.add(new BasicNameValuePair("type", "facebook"));
		params.add(new BasicNameValuePair("expires", expires));

		String url = buildUrl(ApiRequestType.FB_LOGIN);
		String response = AppConfig.httpPost(url, params);
		return response;
	}

	private String inviteRequest(String email)
	{
		// Invitation, acceptance and settings calls send the app's access token and the email as
		// GET query parameters.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", app.getAccessToken()));
		params.add(new BasicNameValuePair("email", email));
		String url = buildUrl(ApiRequestType.INVITE);
		String response = AppConfig.httpGet(url, params);
		return response;
	}

	private String acceptRequest(String email, String code)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", app.getAccessToken()));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("code", code));
		String url = buildUrl(ApiRequestType.ACCEPT);
		String response = AppConfig.httpGet(url, params);
		return response;
	}

	private String confirmAcceptRequest(String email, String code)
	{
		// Same parameters as acceptRequest plus lang, chosen as in signupRequest, to a different
		// endpoint.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", app.getAccessToken()));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("code", code));
		String osLanguage = Locale.getDefault().getLanguage();
		String lang = osLanguage.equals("de") ? "GERMAN" : "ENGLISH";
		params.add(new BasicNameValuePair("lang", lang));
		String url = buildUrl(ApiRequestType.CONFIRM_ACCEPT);
		String response = AppConfig.httpGet(url, params);
		return response;
	}

	private String forgotPasswordRequest(String email)
	{
		// Needs only the email, with no access token; resendRequest likewise sends email and uuid
		// only.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		String url = buildUrl(ApiRequestType.FORGOT_PASSWORD);
		String response = AppConfig.httpGet(url, params);
		return response;
	}

	private String settingsRequest(String email)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", app.getAccessToken()));
		params.add(new BasicNameValuePair("email", email));
		String url = buildUrl(ApiRequestType.SETTINGS);
		String response = AppConfig.httpGet(url, params);
		return response;
	}

	private String resendRequest(String email, String uuid)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("uuid", uuid));
		String url = buildUrl(ApiRequestType.RESEND_CONFIRM_EMAIL);
		String response = AppConfig.httpGet(url, params);
		return response;
	}

	private String archiveActivityRequest(String uuid, int pageNumber, int pageSize, boolean isChat)
	{
		// pageNumber is sent as offset and pageSize as limit. types is a JSON object listing eight
		// message types, {"include":["chat",...,"kiss"]}. version=openfire is added only when
		// isChat is true.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("offset", String.valueOf(pageNumber)));
		params.add(new BasicNameValuePair("limit", String.valueOf(pageSize)));
		params.add(new BasicNameValuePair("uuid", uuid));

		String onlyChatAndKisses = "[\"chat\",\"mood\",\"ice\",\"bomb\",\"system\",\"spank\",\"smooch\",\"kiss\"]";
		onlyChatAndKisses = "{\"include\":".concat(onlyChatAndKisses).concat("}");

		params.add(new BasicNameValuePair("types", onlyChatAndKisses));
		if (isChat)
			params.add(new BasicNameValuePair("version", "openfire"));

		Log.v("GET_ARCHIVE", "offset: " + pageNumber);
		Log.v("GET_ARCHIVE", "limit: " + pageSize);
		Log.v("GET_ARCHIVE", "uuid: " + uuid);

		String url = buildUrl(ApiRequestType.GET_ARCHIVE_ACTIVITY_LIST);
		String response = AppConfig.httpGet(url, params);

		return response;
	}

	private String favoritesRequest(String uuid, int pageNumber, int pageSize, boolean isChat)
	{
		// Same as archiveActivityRequest except types is {"include":["favorite_message"]}.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("offset", String.valueOf(pageNumber)));
		params.add(new BasicNameValuePair("limit", String.valueOf(pageSize)));
		params.add(new BasicNameValuePair("uuid", uuid));

		String onlyChatAndKisses = "[\"favorite_message\"]";
		onlyChatAndKisses = "{\"include\":".concat(onlyChatAndKisses).concat("}");

		params.add(new BasicNameValuePair("types", onlyChatAndKisses));
		if (isChat)
			params.add(new BasicNameValuePair("version", "openfire"));

		Log.v("GET_ARCHIVE", "offset: " + pageNumber);
		Log.v("GET_ARCHIVE", "limit: " + pageSize);
		Log.v("GET_ARCHIVE", "uuid: " + uuid);

		String url = buildUrl(ApiRequestType.GET_FAVE_MSGS);
		String response = AppConfig.httpGet(url, params);

		return response;
	}

	private String sharedSettingsRequest(String email, String sharedSettings)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("sharedSettings", sharedSettings));
		String url = buildUrl(ApiRequestType.SET_SHARED_SETTINGS);
		// Uses HTTP PUT, unlike the other calls.
		String response = AppConfig.httpPut(url, params);
		return response;
	}

	private String messagesOfDayRequest(String uuid, int pageNumber, int pageSize, long start, long end, boolean isChat)
	{
		// Like archiveActivityRequest plus start and end bounds; the server tells the three list
		// types apart only by these parameters.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("offset", String.valueOf(pageNumber)));
		params.add(new BasicNameValuePair("limit", String.valueOf(pageSize)));
		params.add(new BasicNameValuePair("uuid", uuid));
		params.add(new BasicNameValuePair("start", String.valueOf(start)));
		params.add(new BasicNameValuePair("end", String.valueOf(end)));

		String onlyChatAndKisses = "[\"chat\",\"mood\",\"ice\",\"bomb\",\"system\",\"spank\",\"smooch\",\"kiss\"]";
		onlyChatAndKisses = "{\"include\":".concat(onlyChatAndKisses).concat("}");

		params.add(new BasicNameValuePair("types", onlyChatAndKisses));
		if (isChat)
			params.add(new BasicNameValuePair("version", "openfire"));

		Log.v("GET_ARCHIVE", "offset: " + pageNumber);
		Log.v("GET_ARCHIVE", "limit: " + pageSize);
		Log.v("GET_ARCHIVE", "uuid: " + uuid);

		Log.v("GET_ARCHIVE", "start: " + start);
		Log.v("GET_ARCHIVE", "end: " + end);
		String url = buildUrl(ApiRequestType.GET_MSGS_OF_DAY);
		String response = AppConfig.httpGet(url, params);

		return response;
	}

	private String archiveMessagesRequest(String uuid, String threadId, int pageNumber, int pageSize)
	{
		// Pages through one thread by id, with no types filter.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("thread", threadId));
		params.add(new BasicNameValuePair("uuid", uuid));
		params.add(new BasicNameValuePair("offset", String.valueOf(pageNumber)));
		params.add(new BasicNameValuePair("limit", String.valueOf(pageSize)));

		String url = buildUrl(ApiRequestType.GET_ARCHIVE_MESSAGES);
		String response = AppConfig.httpGet(url, params);
		return response;
	}

	private void updateProfile(String response)
	{
		// Replaces the application's profile only when status is "1". Any exception, such as a
		// missing status or data, leaves the current profile in place.
		UserProfile profile;

		if (response != null)
			try
			{
				JSONObject json = new JSONObject(response);
				if (json.getString("status").equalsIgnoreCase("1"))
				{
					// data is read through its string form and parsed into a separate JSONObject.
					JSONObject data = new JSONObject(json.getString("data"));
					Log.d(logTag, data.toString(2));

					if (app.getProfile() != null)
						app.getProfile().getThumbnailUrl();
					profile = new UserProfile(data);
					app.setProfile(profile);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	/* For fetching my registered data in the Server */
	public PartnerNameTask configure(Context context, boolean showProgress)
	{
		return configure(context, null, showProgress);
	}

	public PartnerNameTask configure(Context context, String email, boolean showProgress)
	{
		// Sets the task up for a SETTINGS fetch and returns it for chaining into execute. A null
		// email falls back to the saved login email, which may itself be null.
		this.requestType = ApiRequestType.SETTINGS;
		if (context instanceof Activity)
			activity = (Activity) context;
		this.showProgress = showProgress;

		loadState(context);

		this.email = email == null ? prefs.getString("userLO2Email", null) : email;
		return this;
	}

	/*********** Toast ************/

	private void showToast(String message)
	{
		// Uses the application context, so the toast doesn't depend on the activity.
		Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
	}

	/******** XMPP CONNECT ********/

	private String completeLogin(String displayName, String xmppUsername, String xmppPassword, String partnerUsername)
	{
		// Stores the account when all three names are present. Unless skipXmpp is set, it then
		// gets or creates the chat client, initialises and connects it, and returns a reply for
		// handleResponse: {"status":"ok"}, null on init failure or result -1, or an error object
		// on -409.
		SharedPreferences.Editor editor = prefs.edit();
		if (displayName == null || xmppUsername == null || xmppPassword == null)
		{
			// If any value is missing, both credentials are dropped so the no-argument connect is
			// used below.
			xmppUsername = null;
			xmppPassword = null;
		}
		else
		{
			editor.putString("userDisplayName", displayName);
			editor.putString("userLO2Email", xmppUsername);
			editor.putString("userLO2Password", xmppPassword);

			Log.d(logTag, "saving username: " + xmppUsername);
			Log.d(logTag, "saving uuid: " + xmppUsername);
			// userUUID gets the same value as userLO2Email: the xmppUsername passed in.
			editor.putString("userUUID", xmppUsername);

			if (partnerUsername != null)
			{
				Log.d(logTag, "saving partner uuid: " + partnerUsername);
				editor.putString("partnerUUID", partnerUsername);
			}
			editor.commit();
		}

		onLoginFinished();

		if (skipXmpp)
			return "{\"status\":\"ok\"}";

		StubPubnubClient pubNubClient;

		// Reuses the application's client if one exists; a new one is stored on the app only after
		// the connect steps below.
		if (app.getPubNubClient() == null)
			pubNubClient = new StubPubnubClient(app);
		else
			pubNubClient = app.getPubNubClient();

		if (pubNubClient.init())
		{
			int xmppConnectionResult;

			String partnerTwyxtUsername = prefs.getString("partnerTwyxtUsername", null);

			if (partnerTwyxtUsername != null)
				pubNubClient.setPartnerUsername(partnerTwyxtUsername);
			if (xmppUsername == null)
				xmppConnectionResult = pubNubClient.connect();
			else
				xmppConnectionResult = pubNubClient.connect(xmppUsername, xmppPassword);

			// -409 yields an object without status, so handleResponse shows the login-failed text;
			// negative results other than -1 and -409 continue to the success path.
			if (xmppConnectionResult < 0)
			{
				switch (xmppConnectionResult)
				{
				case -1:
					return null;
				case -409:
					try
					{
						return new JSONObject().put("error", app.getString(R.string.error_login_failed)).toString();
					}
					catch (JSONException e)
					{
						return null;
					}

				}
			}

			// loggedin is committed only once connect returned a result not handled above.
			editor.putBoolean("loggedin", true);
			editor.commit();

			app.setPubNubClient(pubNubClient);

			return "{\"status\":\"ok\"}";
		}
		else
			return null;
	}

	private void onLoginFinished()
	{
	}

	private String handleLoginResponse(String response)
	{
		// Returns completeLogin's result for a status "ok" reply, or a fail object for a Facebook
		// sign-up of an existing account. The unchanged reply comes back when status differs or
		// any JSONException occurs, e.g. a partnered reply lacking keys.
		if (response == null)
			return null;

		String xmppUsername = null, partnerUsername = null;

		JSONObject json = null;
		try
		{
			json = new JSONObject(response);
			if (json.getString("status").equalsIgnoreCase("ok"))
			{
				Log.i(logTag, "Logged in to LO2.");
				SharedPreferences.Editor editor = prefs.edit();
				JSONObject data = json.getJSONObject("data");
				if (facebookSignup && data.optInt("isNew", -1) == 0)
					// Facebook sign-up for an account that already exists
					return new JSONObject().put("error", activity.getString(R.string.error_registered_already) + " Sign out from Facebook if you want to register a new account.").put("status", "fail")
							.toString();

				JSONObject loadedUser = data.getJSONObject("user");

				String password = loadedUser.getString("password");
				String displayName = loadedUser.getString("displayname");
				String id = loadedUser.getString("id");
				// Chat username is the uuid plus "@" and the XMPP host string, e.g. "abc" becomes
				// "abc@" followed by the host.
				xmppUsername = loadedUser.getString("uuid").concat("@" + app.getString(AppConfig.getHostResId(ApiKeys.XMPP)));
				email = loadedUser.getString("email");

				// A different email means a different account, so the chat database, image cache,
				// thumbnails and all preferences are wiped first.
				if (!savedEmail.equals(email))
				{
					/*
					 * New user logged in. Wipe the current data from previous
					 * user.
					 */

					Log.d(logTag, "A new user: " + email + ". Clearing cache of " + savedEmail + "...");
					ChatDatabase.newInstance(app).clearAll();
					CacheCleaner.clear(app);
					app.setThumbnailByDate((HashMap<Long, String>) null);

					// clear() removes every key, including partner and seed; the puts below
					// rebuild the login keys through a fresh editor.
					editor.clear().commit();

					editor = prefs.edit();
					if (facebookSignup || clearCache)
						app.addTutorialList();

					if (requestType == ApiRequestType.MANUAL_LOGIN)
						editor.putBoolean("userLoginViaFacebook", false).putString("userLO2Password", this.password);
					else if (requestType == ApiRequestType.FB_LOGIN)
						editor.putBoolean("userLoginViaFacebook", true).putString("fbAccessToken", fbAccessToken).putString("fbTokenExpires", fbTokenExpires);
				}
				else
				{
					/* Old user logged in again. */
					Log.d(logTag, "An old user: " + email + ". Cache was preserved.");
				}

				editor.putString("userLO2Email", email);
				editor.putString("userDisplayName", displayName);
				editor.putString("userID", id);

				// Missing flags count as set
				boolean confirmed = (data.optInt("confirmed", 1) == 1);
				boolean partnered = (data.optInt("partnered", 1) == 1);

				if (partnered)
				{
					// A partnered account must carry partner_uuid and a keys object; either
					// missing throws, and the raw reply is returned.
					String partnerUUID = loadedUser.getString("partner_uuid");
					partnerUsername = partnerUUID.concat("@" + app.getString(AppConfig.getHostResId(ApiKeys.XMPP)));
					editor.putString("partnerTwyxtUsername", partnerUsername);
					editor.putString("partnerUUID", partnerUUID);

					// Key stored under the partner's uuid
					String keys = data.getString("keys");
					JSONObject jsonKeys = new JSONObject(keys);
					String s = jsonKeys.getString(partnerUUID);
					Log.d(logTag, "GOT THIS KEY");
					// seed is committed at once, ahead of the remaining keys.
					editor.putString("seed", s).commit();
				}

				// Server time
				long serverTime = Long.parseLong(data.getString("time"));

				Log.d(logTag, "confirmed: " + confirmed);
				Log.d(logTag, "partnered: " + partnered);
				Log.d(logTag, "serverTime: " + serverTime);
				editor.putBoolean("confirmed", confirmed);
				editor.putBoolean("partnered", partnered);
				editor.putLong("serverTime", serverTime);
				// hostMode comes from com.lo2.base.AppConfig, not the helpers AppConfig used for
				// URLs.
				editor.putString("hostMode", com.lo2.base.AppConfig.ENVIRONMENT.name());
				editor.commit();

				// The server's password, not the typed one, becomes the chat password.
				response = completeLogin(displayName, xmppUsername, password, partnerUsername);
			}
			else
				Log.e(logTag, "Error logging in to LO2");

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return response;
	}

	private void fetchCurrentMonthEvents()
	{
		Date firstDayOfCurrentMonth;
		Date lastDayOfCurrentMonth;
		Date today;

		today = new Date();
		// lastDayOfCurrentMonth holds a copy of now; DateHelper derives the month's first day from
		// it, and events are fetched from that day.
		lastDayOfCurrentMonth = new Date(today.getTime());
		firstDayOfCurrentMonth = DateHelper.getFirstDayOfMonth(lastDayOfCurrentMonth);

		new CalendarFetchTask(app, firstDayOfCurrentMonth, true).execute(new Void[0]);
	}

	/****************************************************************
	 * *** C2DM ***
	 ****************************************************************/

	private String registerDevice(String deviceUid)
	{
		// POSTs the push device id for the saved email. A blank id skips the request and returns
		// null, which handleResponse ignores for REG_PUSH.
		String response = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", prefs.getString("userLO2Email", "")));

		if (deviceUid == null || deviceUid.trim().equals(""))
		{
			Log.d(logTag, "C2DM registration ID is empty. Postponing registration to the 3rd party server...");
		}
		else
		{
			params.add(new BasicNameValuePair("deviceuid", deviceUid));
			params.add(new BasicNameValuePair("devicetype", "android"));

			String url = buildUrl(ApiRequestType.REG_PUSH);
			response = AppConfig.httpPost(url, params);
			if (response == null)
				Log.i(logTag, "Device NOT registered to LO2 user.");
			else
			{
				Log.d(logTag, response);

				try
				{
					JSONObject json = new JSONObject(response);
					// Only status "ok" sets registeredToPushNew; otherwise the flag is left as it
					// was.
					if (json.getString("status").equalsIgnoreCase("ok"))
					{
						Log.i(logTag, "Device registered to LO2 user.");

						// push token has been set.
						prefs.edit().putBoolean("registeredToPushNew", true).commit();
					}
					else
					{
						Log.i(logTag, "Device NOT registered to LO2 user.");
						String error = json.optString("error");
						if (error != null)
							Log.i(logTag, error);
					}

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		return response;
	}
}
