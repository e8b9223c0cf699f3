/*
 * An Android screen that creates a new calendar event or edits one passed in the launching intent,
 * then saves it to the server and the local store. onCreate seeds startCalendar and endCalendar
 * from the intent and shows them; the date and time pickers (dialog ids 100 and 101) share
 * pickerCalendar and the two picker target fields with their listener classes, and write results
 * back through setDateText, setTimeText and setDayText. onClickDone reads the form and hands it to
 * submitEvent, which builds name-value pairs and calls TwyxtApi.saveCalendarEvent.
 * handleEventResponse then stores the returned event, publishes it over PubnubService and push,
 * and returns it to HomeActivity. The allDay flag decides whether end date and times are pickable
 * and sent.
 */
package com.lo2.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lo2.base.BaseActivity;
import com.lo2.base.HeaderType;
import com.lo2.base.LifeOfTwo;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.database.ChatDatabase;
import com.lo2.helpers.DateHelper;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.helpers.StringUtils;
import com.lo2.helpers.ViewUtils;
import com.lo2.helpers.WindowUtils;
import com.lo2.message.MessageType;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;
import com.lo2.profile.UserProfile;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEventActivity extends BaseActivity {

	static final String TAG = AddEventActivity.class.getSimpleName();
	
	/**
	 * Calendar the next picker dialog opens on; set by showDatePicker, nulled by clearPickerState,
	 * and replaced by the current time in onCreateDialog when null.
	 */
	Calendar pickerCalendar;
	/**
	 * Event start; setDateText and setTimeText replace this reference with whatever Calendar they
	 * are given, so it can be the very object a picker was opened with.
	 */
	Calendar startCalendar;
	Calendar endCalendar;
	private TextView startDate;
	TextView startTime;
	TextView endDate;
	TextView endTime;
	private TextView startDay;
	TextView endDay;

	private Spinner repeatSpinner;
	private Spinner reminderSpinner;
	
	/**
	 * Spinner positions kept in step with the spinners by onActivityResult and populateFromEvent;
	 * both start at the first entry.
	 */
	private int repeatIndex = 0;
	private int reminderIndex = 0;
	private boolean isEditing = false;
	boolean hasChanges = false;
	/**
	 * When true the end date can be picked and start time, end date and end time are sent; when
	 * false only the start date is sent. onCreate sets it true and onClickAllDay flips it.
	 */
	boolean allDay;
	/**
	 * Sent as the "count" parameter whenever the repeat option is not "Never"; filled from the
	 * chooser's "count" extra or the edited event's recurrence count.
	 */
	String repeatCount = "0";

	/**
	 * Chooses the invite parameter in submitEvent and the invitation status in
	 * handleEventResponse.
	 */
	private EventOwner attendeeType = EventOwner.ME;

	/**
	 * Both listeners get this activity; onClickDate clears their skip flags before each pick.
	 */
	private final EventDatePickerListener dateSetListener = new EventDatePickerListener(this);

	private final EventTimePickerListener timeSetListener = new EventTimePickerListener(this);

	/**
	 * Server uri of the event being edited; submitEvent sends it only when isEditing is true.
	 */
	private String eventUri;

	private ChatDatabase eventStore;

	/**
	 * The text field the open picker writes its result to, which can be the start or the end
	 * field; startPickerDayTarget is its matching weekday field.
	 */
	TextView startPickerTarget;

	TextView startPickerDayTarget;

	/*
	 * This OnClickListener is attached to the RadioGroup when an existing
	 * event is shown. In this case, the participant can't be changed, so we
	 * only want to disallow any changes whenever the group is clicked.
	 */
	private View.OnClickListener radioClickListener = new ParticipantsLockedListener(this);
	
	private View.OnClickListener allDayClickListener = new OpenProfileClickListener(this);
	ProgressDialog progressDialog;

	/**
	 * Announces a saved event in two ways: a broadcast that PubnubService picks up to publish the
	 * JSON on the notification channel, then a push request through TwyxtApi whose text is the
	 * URL-encoded push_calendar string plus the name from TwyxtPrefs.getUserFirstNameOrDefault.
	 */
	private void publishEvent(String jsonBody, FeedItemType feedItemType) {
		
		sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH).putExtra("jsonBody",jsonBody)
		                                                      .putExtra("payloadType", feedItemType.name())
		                                                      .putExtra("publishChannel", PubnubChannel.NOTIF_CHANNEL.channelName));
	
		final String partnerFirstName = TwyxtPrefs.getUserFirstNameOrDefault(this);
		
		final String messageContent = MessageCodec.buildPushNotificationSimple(MessageType.CALENDAR, 
				StringUtils.urlEncode(getString(R.string.push_calendar)), partnerFirstName, 
				getApplicationContext());
		TwyxtApi.sendPush(TwyxtPrefs.getUserEmail(this), TwyxtPrefs.getAccessToken(this),
		                  messageContent, PubnubChannel.PUSH_CHANNEL.channelName, 
		                  new AddEventBaseHandler(this));
	}

	/**
	 * Receives the chooser's answer: request code 123 updates the repeat spinner and count, 143
	 * the reminder spinner. Cancelled results and a missing or -1 position leave both untouched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// update repeat or reminder preferences
		case 123:
		case 143:
			if (Activity.RESULT_OK == resultCode) {
				// -1 is the default, so a result without a "newPosition" extra lands in the error
				// branch below.
				final int newPosition = data.getIntExtra("newPosition", -1);

				if (newPosition != -1) {
					if (requestCode == 123) {
						repeatIndex = newPosition;
						// Null here if the chooser sent no "count" extra.
						repeatCount =   data.getStringExtra("count");
						// The chooser already asked for the count, so the spinner's listener
						// must not ask again.
						hasChanges = repeatSpinner.getSelectedItemPosition() == newPosition;
						repeatSpinner.setSelection(repeatIndex);
					} else {
						reminderIndex = newPosition;
						reminderSpinner.setSelection(reminderIndex);
					}
					
					// The "result" extra is only checked and logged; nothing else reads it.
					final String result = data.getStringExtra("result");
					if (null == result) {
						Log.e("AddEventActivity", "Null result retrieved in activity result.");
					}
				} else {
					final String msg = "Invalid position [" + newPosition + "] retrieved in activity result.";
					Log.e("AddEventActivity", msg);
				}
			}
			break;

		}
	}

	/**
	 * Click handler for the repeat and reminder labels: opens the chooser, which answers under
	 * request code 123 (repeat) or 143 (reminder).
	 */
	public void onClickSelectFromList(View v) {
		final int requestCode = v.getId() == R.id.reminderLabel ? 143 : 123;
		final Spinner spinner = requestCode == 123 ? repeatSpinner : reminderSpinner;
		startActivityForResult(new Intent(this, SelectFromListActivity.class).putExtra("requestCode", requestCode)
				.putExtra("oldPosition", spinner.getSelectedItemPosition()), requestCode);
	}

	/**
	 * Click handler for CANCEL button. Finish the event and say that no new
	 * event was created.
	 */
	public void onClickCancel(View v) {
		// No setResult call, so the caller gets RESULT_CANCELED.
		finish();
	}

	/**
	 * Click handler for date fields. Show appropriate date picker.
	 */
	public void onClickDate(View v) {
		// The end field is told apart from the start field by comparing the clicked view with the
		// end layout.
		final boolean isEndDate = v.equals(findViewById(R.id.endDateLayout));

		// With allDay false the end date is hidden and unused, so taps on it are ignored.
		if (!allDay && isEndDate) {
			return;
		}
		
		Calendar initialDate;
		if (isEndDate) {
			initialDate = endCalendar != null ? endCalendar : Calendar.getInstance();
		} else {
			initialDate = startCalendar != null ? startCalendar : Calendar.getInstance();
		}

		// reset the picker listeners before showing the picker
		dateSetListener.setSkipNext(false);
		timeSetListener.setSkipNext(false);

		// Passing true opens the date picker (id 100) rather than the time picker.
		showDatePicker(isEndDate ? endDate : startDate, isEndDate ? endDay : startDay, initialDate, true);
	}

	/**
	 * Finish the event. If everything checks out, this will tell the user
	 * whether the event was successfully created.
	 */
	public void onClickDone(View v) {
		EditText summaryText = (EditText) findViewById(R.id.eventSummary);
		EditText descText = (EditText) findViewById(R.id.eventDesc);
		EditText locationText = (EditText) findViewById(R.id.eventLocation);
		String summary = summaryText.getText().toString();
		String desc = descText.getText().toString();
		String loc = locationText.getText().toString();
		// The selected position indexes the _id arrays, not the display arrays the adapters use,
		// so each _id array must list its options in the same order as its display array and be at
		// least as long; submitEvent compares these ids with "Never" and "None".
		final String repeatOption = getResources().getStringArray(R.array.calendar_repeat_options_id)
		                                          [repeatSpinner.getSelectedItemPosition()];
		final String reminderOption = getResources().getStringArray(R.array.calendar_reminder_options_id)
		                                            [reminderSpinner.getSelectedItemPosition()];

		submitEvent(summary, desc, loc, repeatOption, reminderOption);
	}

	/**
	 * Checks run in order: a blank or whitespace-only title refocuses the title field and shows
	 * the keyboard, a missing start reopens the start date picker; only then are request
	 * parameters built.
	 */
	private void submitEvent(String summary, String desc, String loc, String repeat, String remind) {
		if (summary.trim().equals("")) {
			Toast.makeText(AddEventActivity.this, R.string.calendar_every_event_needs_a_title, Toast.LENGTH_SHORT)
			     .show();
			((EditText) findViewById(R.id.eventSummary)).requestFocus();
			toggleKeyboard(true);
			return;
		}
		
		Date start = null;
		// This local String shadows the startDate TextView field, which is why the field is
		// reached through this.startDate below.
		String startDate = null;
		
		if (null != startCalendar) {
			if (allDay) {
				// Switching the zone before reading the fields makes the sent day the UTC day: at
				// UTC+2, 00:30 on day 5 is sent as day 4. The zone change stays on the shared
				// Calendar after this method returns.
				startCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			
			// Calendar.MONTH counts from 0, hence the +1; parts are not zero-padded, so month
			// index 2, day 4 gives "…-3-4".
			startDate = startCalendar.get(Calendar.YEAR)  + "-"
					  + (startCalendar.get(Calendar.MONTH) + 1) + "-"
					  + startCalendar.get(Calendar.DAY_OF_MONTH);
			start = startCalendar.getTime();
		}

		if (startDate == null) {
			Toast.makeText(AddEventActivity.this, R.string.error_event_no_start_date_specified, Toast.LENGTH_SHORT)
			     .show();
			onClickDate(this.startDate);
			return;
		}

		Date end = null;
		String endDate = null;
		String startTime = null;
		String endTime = null;

		if (allDay) {
			if (startCalendar == null) {
				Toast.makeText(AddEventActivity.this, R.string.error_event_no_start_time_specified,
				               Toast.LENGTH_SHORT).show();
				onClickDate(this.startTime);
				return;
			}

			// these dates are relative to UTC so convert them
			startCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			endCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		final String access_token = TwyxtPrefs.getAccessToken(AddEventActivity.this);
		final String email = TwyxtPrefs.getUserEmail(AddEventActivity.this);
		final List<NameValuePair> singleValuePairs = new ArrayList<NameValuePair>();
		
		singleValuePairs.add(new BasicNameValuePair("access_token", access_token));
		singleValuePairs.add(new BasicNameValuePair("email", email));
		singleValuePairs.add(new BasicNameValuePair("location", loc));		
		singleValuePairs.add(new BasicNameValuePair("summary", summary));
		singleValuePairs.add(new BasicNameValuePair("description", desc));
		singleValuePairs.add(new BasicNameValuePair("start-date", startDate));
		
		// Any repeat id other than "Never" is sent upper-cased as "freq" together with the stored
		// count.
		if (!repeat.equals("Never")) {
			singleValuePairs.add(new BasicNameValuePair("freq", repeat.toUpperCase()));
			singleValuePairs.add(new BasicNameValuePair("count", repeatCount));
			
		}
		
		if (!remind.equals("None")) {
			singleValuePairs.add(new BasicNameValuePair("trigger", DateHelper.toIcalTrigger(remind)));
		}
		
		// End date and both times go out only when allDay is true; otherwise end stays null and
		// only the start date is sent.
		if (allDay) {
			end = endCalendar.getTime();
			startTime = startCalendar.get(Calendar.HOUR_OF_DAY) + ":" + startCalendar.get(Calendar.MINUTE);
			endDate = endCalendar.get(Calendar.YEAR)  + "-"
					+ (endCalendar.get(Calendar.MONTH) + 1) + "-"
					+ endCalendar.get(Calendar.DAY_OF_MONTH);
			endTime = endCalendar.get(Calendar.HOUR_OF_DAY) + ":" + endCalendar.get(Calendar.MINUTE);
			
			singleValuePairs.add(new BasicNameValuePair("start-time", startTime));
			singleValuePairs.add(new BasicNameValuePair("end-date", endDate));
			singleValuePairs.add(new BasicNameValuePair("end-time", endTime));
			
		} 

		// ME adds neither parameter, US adds "invite", PARTNER adds "attendee".
		if (attendeeType == EventOwner.US)
			singleValuePairs.add(new BasicNameValuePair("invite", "1"));		
		else if (attendeeType == EventOwner.PARTNER) 		
			singleValuePairs.add(new BasicNameValuePair("attendee", "1"));
		
		if (isEditing) {
			singleValuePairs.add(new BasicNameValuePair("uri", eventUri));
		}
		
		// "?" is sent as the version if the package lookup fails.
		String versionName = "?";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo("com.lo2.messenger", 0);
			versionName = String.valueOf(pInfo.versionName);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		 
		singleValuePairs.add(new BasicNameValuePair("client_version", versionName));
		
		// Publish to server / remote
		sendEventRequest(singleValuePairs, start, end, isEditing);
	}

	/**
	 * Only the name-value pairs go into the request; start, end and the update flag are handed to
	 * AddEventResponseHandler along with this activity.
	 */
	private void sendEventRequest(List<NameValuePair> singleValuePairs, final Date start, final Date end, 
			boolean update) {
		TwyxtApi.saveCalendarEvent(singleValuePairs, update, 
				new AddEventResponseHandler(this, start, end, update));
	}
	
	/**
	 * Expects a "data" object holding "uri" and "calendardata"; a missing key throws JSONException
	 * to the caller before anything is stored or published.
	 */
	void handleEventResponse(Date start, Date end, JSONObject response,
			boolean update) throws JSONException {
		
		final JSONObject eventData = response.getJSONObject("data");
		final String uri = eventData.getString("uri");
		
		// Events for ME alone are marked accepted; events that involve the partner start as
		// pending.
		final InvitationStatus status = 
				attendeeType == EventOwner.ME ? InvitationStatus.ACCEPTED : 
				InvitationStatus.PENDING;
		// An event without an end keeps its start unshifted, as CalendarEvent.getDateStartLocal
		// and the fetched events have it.
		start = end == null ? start : DateHelper.fromDisplayZone(start);
		end = DateHelper.fromDisplayZone(end);
		// The same start is passed for both start parameters of parseICalEvent.
		final CalendarEvent newEvent = DateHelper.parseICalEvent(eventData.getString("calendardata"), ProfileSide.ME, 
				uri, status, start, start, end, attendeeType);

		// The message is tagged "UPDATE" for a saved edit and "PERSONAL" for a new event.
		final String messageContent = MessageCodec.buildCalendarMessage(newEvent, TwyxtPrefs.getUserEmail(this),
				update ? "UPDATE" : "PERSONAL", TwyxtPrefs.getUserUuid(this));
		
		Log.i(TAG, "Adding calendar event..");
		// The old row is removed by the uri stored in the intent's event, since the server may
		// return a different uri for the saved one.
		if ( isEditing) {
			final CalendarEvent old = (CalendarEvent)getIntent().getSerializableExtra("event");
			final String oldUri = old.getUri();
			eventStore.deleteCalendarEvent(oldUri);
		}
		
		eventStore.addCalendarEvent(newEvent);
		
		publishEvent(messageContent, FeedItemType.CALENDAR);
		
		// HomeActivity gets the new event and its local start date, presumably to show that day.
		final Intent resultIntent = new Intent(this, HomeActivity.class);
		resultIntent.putExtra(DateHelper.EVENT_ACTION, newEvent);
		resultIntent.putExtra("date", newEvent.getDateStartLocal());
		
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
	/**
	 * Accepts a null response; a missing or empty "error" field falls back to the generic error
	 * text, otherwise the server's text is appended to the failure message.
	 */
	void showError(JSONObject response) {
		String errorMsg = "";
		if(response != null) {
			errorMsg = response.has("error") ? response.optString("error") 
					: "";
		}
		
		if (!"".equals(errorMsg)) {
			Toast.makeText(this,  getString(R.string.event_add_failed) + errorMsg, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.error_event_undefined), Toast.LENGTH_LONG).show();            							
		}
	}

	/**
	 * Handle clicks for the Me calendar selection radio button. We need to set
	 * the attendee.
	 */
	public void onClickMe(View v) {
		setAttendeeType(EventOwner.ME);
	}
	
	public void onClickOutsideKeyboard(View v) {
		// Hides the keyboard for whichever view currently holds focus.
		WindowUtils.toggleKeyboard(this, false, this.getCurrentFocus());
	}
	
	/**
	 * Selects who is being invited
	 */
	private void setAttendeeType(EventOwner newOwner) {
		this.attendeeType = newOwner;
	}

	/**
	 * Handle clicks for the partner calendar selection radio button. We need
	 * to set the attendee.
	 */
	public void onClickPartner(View v) {
		setAttendeeType(EventOwner.PARTNER);
	}

	/**
	 * Handles clicks for Us calendar radio button. We need to set the
	 * attendees.
	 */
	public void onClickUs(View v) {
		setAttendeeType(EventOwner.US);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setHeaderType(HeaderType.BACK_WITH_TEXT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_add_event);

		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		final int statusColor = R.color.red;
		ViewUtils.applyStatusBarTint(this, statusColor, true);

		eventStore = ChatDatabase.newInstance(this.getApplicationContext());

		startDate = (TextView) findViewById(R.id.startDate);
		endDate = (TextView) findViewById(R.id.endDate);
		startTime = (TextView) findViewById(R.id.startTime);
		endTime = (TextView) findViewById(R.id.endTime);
		startDay = (TextView) findViewById(R.id.startDay);
		endDay = (TextView) findViewById(R.id.endDay);
		
		setUpSpinners();
		
		// Only year, month and day are copied from the passed date, through the Date getters (year
		// counted from 1900, month from 0); the time of day stays the current one and is rounded
		// below.
		final Date startDate = (Date) getIntent().getSerializableExtra("date");	
		startCalendar = Calendar.getInstance();
		if (startDate != null) {
			startCalendar.set(Calendar.MONTH, startDate.getMonth());
			startCalendar.set(Calendar.DATE, startDate.getDate());
			startCalendar.set(Calendar.YEAR, startDate.getYear() + 1900);
		}
		
		// Rounds the start up to the next whole hour, e.g. 14:20 becomes 15:00. At 23:40 the added
		// hour rolls into the next day, and the date then follows. Seconds and milliseconds are
		// cleared, so the reminder fires on the whole minute.
		if (startCalendar.get(Calendar.MINUTE) != 0) {
			startCalendar.add(Calendar.HOUR, 1);
			startCalendar.set(Calendar.MINUTE, 0);
		}
		startCalendar.set(Calendar.SECOND, 0);
		startCalendar.set(Calendar.MILLISECOND, 0);
		
		// End defaults to one hour after the rounded start, e.g. 15:00 gives 16:00.
		endCalendar = Calendar.getInstance();
		endCalendar.setTime(startCalendar.getTime());
		endCalendar.add(Calendar.HOUR, 1);
		
		// all-day option
		allDay = true;
		
		final CalendarEvent existingEvent = (CalendarEvent)getIntent().getSerializableExtra("event");
		
		// An existing event keeps its participant, so all three radio buttons are made
		// unclickable.
		if ( null != existingEvent ) {
			populateFromEvent(existingEvent);
			isEditing = true;
			
			// An event opened with add_anniv is copied into the form but saved as a new event,
			// since its uri is then not sent.
			if(getIntent().getBooleanExtra("add_anniv", false))
				isEditing = false;
		
			if (isEditing) {
				((TextView) findViewById(R.id.addEventTitle)).setText(R.string.calendar_edit_event);
			}
			((RadioButton) findViewById(R.id.meRadioButton)).setClickable(false);
			((RadioButton) findViewById(R.id.partnerRadioButton)).setClickable(false);
			((RadioButton) findViewById(R.id.usRadioButton)).setClickable(false);
			findViewById(R.id.event_add_radio_group).setOnClickListener(radioClickListener);
			
		} else {
			isEditing = false;
			eventUri = null;
			// we default it to me
			setAttendeeType(EventOwner.ME);
			// A new event may target the partner or both only when the partner is confirmed.
			final UserProfile profile = ((LifeOfTwo)getApplicationContext()).getProfile();
			if (null != profile) {
				if (profile.isPartnerConfirmed() == false) {
					// but we only allow this to be modifiable if our partner is confirmed
					((RadioButton) findViewById(R.id.partnerRadioButton)).setClickable(false);
					((RadioButton) findViewById(R.id.usRadioButton)).setClickable(false);

				}
			}
		}
		
		// Picks radio button images and the him/her label from both genders; without a confirmed
		// partner the partner and us buttons are also disabled.
		final UserProfile profile = ((LifeOfTwo)getApplicationContext()).getProfile();
		if (null != profile) {
		
			if(profile.isMale() == false) {
				((RadioButton) findViewById(R.id.meRadioButton)).setButtonDrawable(R.drawable.mine_female_radio_button);
			}
			
			if (profile.isPartnerConfirmed() == false) {
				((RadioButton) findViewById(R.id.partnerRadioButton)).setEnabled(false);
			} else if (true == profile.isPartnerMale()) {
				((RadioButton) findViewById(R.id.partnerRadioButton)).setButtonDrawable(R.drawable.him_radio_button);
				((TextView) findViewById(R.id.him_her_label)).setText(getResources().getString(R.string.him_calendar));
			}		
			
			if (profile.isPartnerConfirmed() == false) {
				((RadioButton) findViewById(R.id.usRadioButton)).setEnabled(false);
			} else if (profile.isMale() && profile.isPartnerMale()) {
				((RadioButton) findViewById(R.id.usRadioButton)).setButtonDrawable(R.drawable.us_male_radio_button);
			} else if (!profile.isMale() && !profile.isPartnerMale()) {
				((RadioButton) findViewById(R.id.usRadioButton)).setButtonDrawable(R.drawable.us_female_radio_button);
			}	
		}
		
		// These calls also reassign startCalendar and endCalendar to the objects they already
		// hold.
		setDateText(this.startDate, startCalendar);
		setDayText(startDay, startCalendar);
		setTimeText(startTime, startCalendar);
		setDateText(endDate, endCalendar);
		setDayText(endDay, endCalendar);
		setTimeText(endTime, endCalendar);
		
		// The repeat listener is attached only after the spinners got their initial selections in
		// populateFromEvent.
		attachRepeatListener();
	}
	
	/**
	 * Fills both spinners from the display arrays; onClickDone maps the chosen position to the
	 * matching _id array.
	 */
	private void setUpSpinners() {

		repeatSpinner = (Spinner) findViewById(R.id.repeats_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.calendar_repeat_options, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		repeatSpinner.setAdapter(adapter);
		
		reminderSpinner = (Spinner) findViewById(R.id.reminder_spinner);
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,
				R.array.calendar_reminder_options, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reminderSpinner.setAdapter(adapter2);

	}
	
	private void attachRepeatListener() {
		
		repeatSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));
	}
	
	/**
	 * Asks for a whole number of repetitions; what OK, the forever button and cancelling do to the
	 * count is up to the three listener classes.
	 */
	final void showRepeatCountDialog() {
		final AlertDialog.Builder countDialog = new AlertDialog.Builder(this);
		countDialog.setTitle(R.string.calendar_repeat_how_many_times);
		
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setSingleLine();
		
		countDialog.setView(input);
		countDialog.setCancelable(true);
		
		countDialog.setPositiveButton("Okay", new CountInputListener(this, input));
		countDialog.setNeutralButton(R.string.calendar_repeat_forever, new ResetCountListener(this));
		countDialog.setOnCancelListener(new ResetCountOnCancelListener(this));
		
		final Dialog dialog = countDialog.show();
		dialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * Managed dialogs are built once per id and reused, so this sets only the first values;
	 * onPrepareDialog resyncs them before each show. The time picker uses a 12-hour clock.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog result = null;
		
		if (pickerCalendar == null) {
			pickerCalendar = Calendar.getInstance();
		}

		switch(id){
		case 100:
			result = new DatePickerDialog(this, dateSetListener, pickerCalendar.get(Calendar.YEAR),
				pickerCalendar.get(Calendar.MONTH),
				pickerCalendar.get(Calendar.DAY_OF_MONTH));
			break;
		case 101:
			result = new TimePickerDialog(this, timeSetListener, pickerCalendar.get(Calendar.HOUR_OF_DAY),
				pickerCalendar.get(Calendar.MINUTE), false);
			break;
		}
		
		if (null != result) {
			result.setCanceledOnTouchOutside(true);
		}
		return result;
	}

	/**
	 * Needed because onCreateDialog runs only the first time each id is shown; without this a
	 * reused picker would keep its old values.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		
		switch(id){
		case 100:
			((DatePickerDialog)dialog).updateDate(pickerCalendar.get(Calendar.YEAR),
				pickerCalendar.get(Calendar.MONTH), pickerCalendar.get(Calendar.DAY_OF_MONTH));
			break;
		case 101:
			((TimePickerDialog)dialog).updateTime(pickerCalendar.get(Calendar.HOUR_OF_DAY),
				pickerCalendar.get(Calendar.MINUTE));
			break;
		}
	}
	
	/**
	 * Copies an existing event into the form and the start and end calendars, and records its uri
	 * for a later save.
	 */
	private void populateFromEvent(CalendarEvent bundle) {
		
		bundle.logDetails();
		
		((EditText) findViewById(R.id.eventSummary)).setText(bundle.getSummary());
		((EditText) findViewById(R.id.eventDesc)).setText(bundle.getDescription());
		((EditText) findViewById(R.id.eventLocation)).setText(bundle.getLocation());	
		
		repeatCount = String.valueOf(bundle.getRecurrenceCount());	
		// The spinner order must match the RepeatFrequency declaration order; with no match
		// repeatIndex keeps its earlier value.
		final RepeatFrequency[] freqs = RepeatFrequency.values();
		for (int i = 0; i < freqs.length; i++) {
			if (freqs[i] == bundle.getRecurrence()) {
				repeatIndex = i;
			}
		}
		repeatSpinner.setSelection(repeatIndex);
		
		final String triggerText  = DateHelper.toReminderText(bundle.getTrigger());
		// The reminder is matched by text against the _id array; with no match reminderIndex keeps
		// its earlier value.
		final String[] notifArray = this.getResources().getStringArray(R.array.calendar_reminder_options_id);
		for (int i = 0; i < notifArray.length; i++) {
			final String notifText = notifArray[i];
			if (notifText.equals(triggerText)) {
				reminderIndex = i;
			}
		}
		
		reminderSpinner.setSelection(reminderIndex);
		
		// The real start is used when present, otherwise the stored start date.
		Date startDate = bundle.getRealStartLocal();
		if (null == startDate) {
			startDate = bundle.getDateStartLocal();
		} 
		this.startDate.setText(DateFormat.format("MMM d, yyyy", startDate).toString());
		
		startCalendar = Calendar.getInstance();
		startCalendar.setTime(startDate);
		
		// An event with an end date keeps allDay true and shows times and end.
		allDay = bundle.getDateEndLocal() != null ? true : false;
		
		if (allDay) {
			startTime.setText(DateFormat.format("h:mm aa", startDate).toString());
			startCalendar = (Calendar) startCalendar.clone();

			startDay.setText(DateFormat.format("EEEE", startDate).toString());

			final Date endDate = bundle.getDateEndLocal();
			endCalendar = Calendar.getInstance();
			if (null != endDate) {
				this.endDate.setText(DateFormat.format("MMM d, yyyy", endDate).toString());
				endCalendar.setTime(endDate);
				this.endTime.setText(DateFormat.format("h:mm aa", endDate).toString());
				
				this.endDay.setText(DateFormat.format("EEEE", endDate).toString());
				
			} else {
				endCalendar.setTime(startCalendar.getTime());
				endCalendar.add(Calendar.HOUR, 1);
				this.endDate.setText(DateFormat.format("MMM d, yyyy", endCalendar).toString());
				this.endTime.setText(DateFormat.format("h:mm aa", endCalendar).toString());
				this.endDay.setText(DateFormat.format("EEEE", endCalendar).toString());
			}

		} else {  
			// Forced to true first because onClickAllDay hides the time fields only when it finds
			// allDay true, and then flips it to false.
			allDay = true;
			findViewById(R.id.allDayToggle).performClick();
		}

		// onCreate makes the radio buttons unclickable only after this method returns, so these
		// clicks still take place.
		switch(bundle.getParticipant()) {
		case ME:
			// Already be marked selected
			break;
		case PARTNER:
			findViewById(R.id.partnerRadioButton).performClick();
			break;
		case US:
			findViewById(R.id.usRadioButton).performClick();
			break;
		}	
		this.eventUri = bundle.getUri();
	}

	/**
	 * Records which fields the picker result goes to and the Calendar it opens on; startTarget
	 * true shows the date picker (100), false the time picker (101).
	 */
	void showDatePicker(TextView target, TextView endTarget, Calendar givenCal, boolean startTarget) {
		startPickerTarget = target;
		startPickerDayTarget = endTarget;
		pickerCalendar = givenCal;
		// Id 100 is the date picker and 101 the time picker. The listeners read startPickerTarget
		// and startPickerDayTarget to know which fields to update.
		showDialog(startTarget ? 100 : 101);
	}

	/**
	 * The weekday target is left as it was.
	 */
	final void clearPickerState() {
		startPickerTarget = null;
		pickerCalendar = null;
	}
	
	void setDateText(TextView target, Calendar calendar) {
		final String dateString = DateFormat.format("MMM d, yyyy", calendar).toString();
		target.setText(dateString);
		
		// Any target other than the start date field counts as the end, so a day or time field
		// passed here would replace endCalendar.
		if (target.equals(startDate)) {
			this.startCalendar = calendar;
		} else {
			this.endCalendar = calendar;
		}
	}

	final void setTimeText(TextView target, Calendar calendar) {
		final String dateString = DateFormat.format("h:mm aa", calendar).toString();
		target.setText(dateString);
		
		// Same rule as setDateText: any field other than startTime updates endCalendar.
		if (target.equals(this.startTime)) {
			this.startCalendar = calendar;
		} else {
			this.endCalendar = calendar;
		}
	}

	final void setDayText(TextView target, Calendar calendar) {
		final String dateString = DateFormat.format("EEEE", calendar).toString();
		target.setText(dateString);
	}

	/**
	 * The flag is read before it is flipped at the end: true means times are shown now and are
	 * about to be hidden. INVISIBLE keeps the end date's space in the layout, GONE removes the
	 * time fields' space.
	 */
	public void onClickAllDay(View v) {
		// show start and end time fields only if allDay option is off
		((ImageSwitcher) v).showNext();
		
		if (allDay) {
			startTime.setVisibility(View.GONE);
			endDate.setVisibility(View.INVISIBLE);
			endTime.setVisibility(View.GONE);
			endDay.setVisibility(View.INVISIBLE);
			findViewById(R.id.endDateLayout).setBackgroundResource(R.drawable.gray_box);
		} else {
			startTime.setVisibility(View.VISIBLE);
			endDate.setVisibility(View.VISIBLE);
			endTime.setVisibility(View.VISIBLE);
			endDay.setVisibility(View.VISIBLE);
			findViewById(R.id.endDateLayout).setBackgroundResource(R.drawable.white_box);
		}
		
		allDay = !allDay;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		((LifeOfTwo)getApplicationContext()).setCurrentActivity(this);
		LifeOfTwo.enableDebugMode();
	}	
	
	@Override
	protected void onPause() {
		super.onPause();

		LifeOfTwo.disableDebugMode();
	}

    /**
     * Sync requests are ignored while this screen is open.
     */
    @Override
    protected void onSyncRequested(final Intent intent) {
    }

	@Override
	protected void onChatMessage(Intent intent) {
		// do nothing
	}

	@Override
	protected void onPartnerStatusChanged(Intent intent) {
		// do nothing
	}

	@Override
	protected void onPartnerEventReceived(Intent intent) {
		// do nothing
		
	}

	@Override
	public void onBackPressed() {
		// Leaves without setting a result, like onClickCancel.
		finish();
	}

}
