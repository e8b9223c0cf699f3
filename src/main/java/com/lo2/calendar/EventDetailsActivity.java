/*
 * Shows one calendar event passed in the launching intent and lets the user edit or delete it.
 * onCreate reads the event and fills every view through showEvent, which runs again when the edit
 * screen returns a changed event under request code 300. A delete goes from the confirmation
 * dialog to cancelEvent and then to DeleteEventResponseHandler, whose onStart calls
 * removeEventLocally. That call closes the screen, deletes the database row and tells the partner
 * before the server answers. eventDatabase and event are package-visible so those handlers can
 * reach them.
 */
package com.lo2.calendar;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo2.base.BaseActivity;
import com.lo2.base.HeaderType;
import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.DateHelper;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.helpers.StringUtils;
import com.lo2.helpers.ViewUtils;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.database.ChatDatabase;
import com.lo2.message.MessageType;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;
import com.lo2.profile.ProfileSettingsActivity;
import com.lo2.profile.UserProfile;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Event detail screen
 */
public class EventDetailsActivity extends BaseActivity {
	/**
	 * Debug Identifier
	 */
	static final String TAG = EventDetailsActivity.class.getSimpleName();

	/**
	 * The delete handler also uses this database to put the event back when the server refuses the
	 * delete.
	 */
	ChatDatabase eventDatabase;
	/**
	 * Replaced when the edit screen returns a result; handlers read whichever event is current.
	 */
	CalendarEvent event;
	/**
	 * Set in showEvent, so it stays null until onCreate has run; cancelEvent and onResume read it.
	 */
	private LifeOfTwo app = null;
	// Profile related data
	private UserProfile profile = null;

	private static Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setHeaderType(HeaderType.BACK);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.calendar_event_details);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ViewUtils.applyStatusBarTint(this, R.color.red, true);

		eventDatabase = ChatDatabase.newInstance(getApplicationContext());
		// Get the current event Object
		event = (CalendarEvent) getIntent().getSerializableExtra(
				DateHelper.EVENT_ACTION);

		// Init preferences
		showEvent();

		// The launching intent must carry a CalendarEvent under DateHelper.EVENT_ACTION;
		// showEvent and this call use it without a null check.
		event.logDetails();

		handler = new Handler();
	}

	/**
	 * Shows the event in the views
	 */
	private void showEvent() {
		app = (LifeOfTwo) getApplicationContext();
		// The profile may be null; in that case the US case below falls back to the straight
		// image.
		profile = app.getProfile();

		if (event.getParticipant() != null) {
			ImageView ownerImage = (ImageView) findViewById(R.id.eventOwner);
			// Chooses the owner image: the user's own or the partner's avatar, or for US a
			// combined image picked by both genders, e.g. two males give us_male_hires and a mixed
			// couple gives us_straight_hires.
			switch (event.getParticipant()) {
			case ME:
				ProfileSettingsActivity.loadAvatar(this, true, true, ownerImage);
				break;
			case PARTNER:
				ProfileSettingsActivity.loadAvatar(this, false, true, ownerImage);
				break;
			case US:
				if (profile != null) {
					if ((profile.isMale()) && (profile.isPartnerMale())) {
						ownerImage
								.setImageResource(R.drawable.us_male_hires);
					} else if ((!profile.isMale())
							&& (!profile.isPartnerMale())) {
						ownerImage
								.setImageResource(R.drawable.us_female_hires);
					} else
						ownerImage
								.setImageResource(R.drawable.us_straight_hires);
				} else
					ownerImage.setImageResource(R.drawable.us_straight_hires);
				break;
			}
		}

		// Event's title
		((TextView) findViewById(R.id.eventTitleText)).setText(event
				.getSummary());

		// Event's Location
		String location = event.getLocation();
		((TextView) findViewById(R.id.locationText)).setText(location == null
				|| location.trim().equals("") ? "-" : location);

		// Event's description / extra notes
		String description = event.getDescription();
		((TextView) findViewById(R.id.notesText))
				.setText(description == null || description.trim().equals("") ? "-"
						: description);

		// Event's Repeat frequency
		// Get list of values
		String repeatFrequency = org.apache.commons.lang.StringUtils.capitalize(event
				.getRecurrence().name().toLowerCase());
		// repeatFrequency is the enum name capitalised, e.g. WEEKLY becomes Weekly. It is matched
		// against the id array, and the label at the same index in calendar_repeat_options
		// replaces it; if no id matches, the raw name is kept.
		String repeatLabel = repeatFrequency;
		int repeatCount = event.getRecurrenceCount();
		String[] repeatValues = getResources().getStringArray(
				R.array.calendar_repeat_options_id);

		for (int i = 0; i < repeatValues.length; i++) {
			if (repeatValues[i].equals(repeatFrequency)) {
				repeatLabel = getResources().getStringArray(
						R.array.calendar_repeat_options)[i];
				break;
			}
		}

		// Add number of repetitions
		if (!repeatFrequency.equals("Never")) {
			// Example: Weekly with a count of 3 appends " (3x)", while a count of 0 means no limit
			// and appends " (Repeat forever)"; Never gets no suffix.
			repeatLabel += repeatCount == 0 ? " (Repeat forever)" : " ("
					+ repeatCount + "x)";
		}

		((TextView) findViewById(R.id.repeatText)).setText(repeatLabel);

		// Event's Reminder frequency
		repeatFrequency = DateHelper.toReminderText(event.getTrigger());
		// Same index lookup for the reminder: the reminder text is matched against the reminder
		// ids and swapped for the label at the same position.
		repeatValues = getResources().getStringArray(
				R.array.calendar_reminder_options_id);

		for (int i = 0; i < repeatValues.length; i++) {
			if (repeatValues[i].equals(repeatFrequency)) {
				repeatFrequency = getResources().getStringArray(
						R.array.calendar_reminder_options)[i];
				break;
			}
		}

		((TextView) findViewById(R.id.reminderText))
				.setText(repeatFrequency);

		Date localStartDate = event.getDateStartLocal();

		// Event's Week Day
		SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE");
		// The day name is shown with a trailing comma, e.g. "Monday,".
		String name = dayFormatter.format(localStartDate);
		((TextView) findViewById(R.id.eventDayText)).setText(name.concat(","));

		// Event's Month Day
		SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM d");
		// Month and day are shown in upper case, e.g. "MARCH 5" in an English locale.
		String date = monthFormatter.format(localStartDate).toUpperCase();
		((TextView) findViewById(R.id.eventDateText)).setText(date);

		// Event's start and end dates
		SimpleDateFormat completeFormat = new SimpleDateFormat(
				"h:mm a, EEEE, MMMM d, yyyy");
		// When the event has no end set, the start is shown without a time.
		SimpleDateFormat noTimeFormat = new SimpleDateFormat(
				"EEEE, MMMM d, yyyy");
		// Prefer the real start date when one is set
		Date eventStart = event.getRealStartLocal();
		// getRealStartLocal may return null, and then the local start date is shown instead.
		if (eventStart == null)
			eventStart = localStartDate;
		((TextView) findViewById(R.id.eventStartDateText)).setText(event
				.isEndUnset() ? noTimeFormat.format(eventStart)
				: completeFormat.format(eventStart));

		// A missing end date is shown as "-".
		Date localEndDate = event.getDateEndLocal();
		((TextView) findViewById(R.id.eventEndDateText))
				.setText(localEndDate == null ? "-" : completeFormat
						.format(localEndDate));

		if (event.getUri().equals(profile.getBirthdayEventUri())
				|| event.getUri().equals(profile.getBirthdateEventUri())
				|| event.getUri().equals(profile.getAnniversaryEventUri())) {
			// INVISIBLE keeps the view's space in the layout, unlike GONE; this applies to events
			// whose URI equals the profile's birthday, birthdate or anniversary event URI.
			findViewById(R.id.eventDetailsBottom).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Callback for when the user clicks on Edit button
	 * 
	 * @param v
	 *            the edit button
	 */
	public void onClickEdit(View v) {
		// The edit screen gets the event under the key "event", and its result comes back to
		// onActivityResult under code 300.
		Intent i = new Intent(this, AddEventActivity.class);
		i.putExtra("event", event);
		startActivityForResult(i, 300);

	}

	public void onClickCancel(View v) {

		// Ok confirms through ConfirmDeleteListener, which calls cancelEvent; Cancel, or a touch
		// outside, only closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle(R.string.calendar_delete_event)
				.setMessage(R.string.calendar_delete_event_are_you_sure)
				.setPositiveButton(
						"Ok",
						new ConfirmDeleteListener(this))
				.setNegativeButton(R.string.cancel, new CancelDeleteListener(this)).show()
				.setCanceledOnTouchOutside(true);
	}

	/**
	 * Asks the server to cancel this event
	 */
	final void cancelEvent() {
		// The email comes from the Twyxt preferences and defaults to empty; the access token comes
		// from app, which showEvent set.
		final SharedPreferences prefs = getSharedPreferences("Twyxt", MODE_PRIVATE);
		String email = prefs.getString("userLO2Email", "");
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("email", email));
		data.add(new BasicNameValuePair("uri", event.getUri()));
		data.add(new BasicNameValuePair("access_token", app.getAccessToken()));
		// client_version stays "?" if the package info lookup fails.
		String version = "?";
		try {
			version = String.valueOf(getPackageManager().getPackageInfo("com.lo2.messenger", 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		data.add(new BasicNameValuePair("client_version", version));
		
		// The handler's onStart() removes the event locally; its other overloads put the event back into
		// the database.
		TwyxtApi.cancelCalendarEvent(data, new DeleteEventResponseHandler(this));
	}

	/**
	 * Closes the screen, removes the event from DB and notifies the partner
	 * 
	 * @param event
	 *            event that has been deleted
	 */
	void removeEventLocally(CalendarEvent event) {
		// finish() only schedules the screen to close, so the rest of this method still runs.
		finish();

		SharedPreferences prefs = app.getSharedPreferences("Twyxt", MODE_PRIVATE);
		// The cancel message is built from the event before its row is deleted; the user UUID
		// defaults to null.
		String jsonBody = MessageCodec.buildCalendarCancelMessage(event,
				prefs.getString("userLO2Email", ""),
				prefs.getString("userUUID", null));

		LifeOfTwo application = (LifeOfTwo) getApplicationContext();
		// ret only feeds the log line at the end; a failed delete does not stop the partner
		// notices.
		boolean ret = eventDatabase.deleteCalendarEvent(event.getUri());
		application.scheduleUiUpdate();

		// Send JSON through PuBNub.
		sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH)
				.putExtra("jsonBody", jsonBody)
				.putExtra("payloadType", FeedItemType.CALENDAR.name())
				.putExtra("publishChannel",
						PubnubChannel.NOTIF_CHANNEL.channelName));
		// Also send OS push notification.
		sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH)
				.putExtra(
						"jsonBody",
						MessageCodec.buildPushNotificationSimple(
								MessageType.CALENDAR,
								getString(R.string.push_calendar),
								TwyxtPrefs.getUserFirstNameOrDefault(this),
								getApplicationContext())).putExtra(
						"publishChannel",
						PubnubChannel.PUSH_CHANNEL.channelName));
		// Also send OS push through HTTP
		String fromName = TwyxtPrefs.getUserFirstNameOrDefault(this);
		// The push text is URL-encoded for the HTTP copy, unlike the text in the broadcast above.
		String encodedString = StringUtils.urlEncode(getString(R.string.push_calendar));
		String httpJsonBody = MessageCodec.buildPushNotificationSimple(
				MessageType.CALENDAR, encodedString, fromName, getApplicationContext());
		TwyxtApi.sendPush(
				TwyxtPrefs.getUserEmail(this),
				TwyxtPrefs.getAccessToken(this),
				httpJsonBody,
				PubnubChannel.PUSH_CHANNEL.channelName, new DeleteEventCallback(this));

		Log.d(TAG, ret ? "Successfully deleted event from db."
				: "Failed to delete event from db.");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only code 300, the edit screen, is handled; a cancelled edit keeps the current event
		// shown.
		switch (requestCode) {
		case 300:
			if (resultCode == RESULT_OK) {
				// The edited event comes back under DateHelper.EVENT_ACTION, which is a different
				// key from the "event" key used to send it.
				event = (CalendarEvent) data
						.getSerializableExtra(DateHelper.EVENT_ACTION);

				// Init preferences
				showEvent();
			}
			break;
		}
	}

	public void onClickHome(View v) {
		finish();
		// Calling overridePendingTransition(0, 0) right after finish closes the screen without an
		// animation.
		overridePendingTransition(0, 0);
	}

	public void onClickBack(View v) {
		finish();
	}

	/**
	 * Activity Event Handlers
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Setup the current activity on the application class
		app.setCurrentActivity(this);

		// Debug mode is on while this screen is visible and is switched off again in onPause.
		LifeOfTwo.enableDebugMode();
	}

	@Override
	protected void onPause() {
		super.onPause();

		LifeOfTwo.disableDebugMode();
	}

	/**
	 * This screen ignores chat, partner status, partner event and sync broadcasts; these overrides
	 * and onSyncRequested are empty.
	 */
	@Override
	protected void onChatMessage(Intent intent) {
	}

	@Override
	protected void onPartnerStatusChanged(Intent intent) {
	}

	@Override
	protected void onPartnerEventReceived(Intent intent) {
	}

	@Override
	public void onBackPressed() {
		// Back behaves the same as the header's back button: the screen just finishes.
		onClickBack(null);
	}

	@Override
	protected void onSyncRequested(Intent intent) {
	}
}
