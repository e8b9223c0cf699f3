package com.lo2.network;

import android.os.AsyncTask;
import android.util.Log;

import com.lo2.base.LifeOfTwo;
import com.lo2.calendar.CalendarEvent;
import com.lo2.calendar.EventOwner;
import com.lo2.calendar.InvitationStatus;
import com.lo2.calendar.ProfileSide;
import com.lo2.calendar.alarm.AlarmSetTask;
import com.lo2.database.ChatDatabase;
import com.lo2.fragments.CalendarMonthFragment;
import com.lo2.helpers.DateHelper;
import com.lo2.identity.TwyxtPrefs;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtEnd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a day or a month of the couple's events from the backend and stores them, in place of the
 * stored events of that range. A loaded month is recorded in LifeOfTwo (containsDate). Afterwards
 * the calendar pages are redrawn and the next alarms are set.
 */
public class CalendarFetchTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = CalendarFetchTask.class.getSimpleName();

	private final LifeOfTwo app;
	private final FetchType type;
	/** First day of the range, local midnight. */
	private final Date from;
	/** Last day of the range, local midnight. */
	private final Date to;

	/**
	 * DAY loads the app's selected date (today when none), MONTH the month of the month grid.
	 */
	public CalendarFetchTask(LifeOfTwo app, FetchType type) {
		this(app, type == FetchType.MONTH ? CalendarMonthFragment.currentMonthDate()
				: app.getSelectedDate() != null ? app.getSelectedDate() : new Date(), type == FetchType.MONTH);
	}

	/**
	 * The month of date when month is true, else the day of date.
	 */
	public CalendarFetchTask(LifeOfTwo app, Date date, boolean month) {
		this.app = app;
		this.type = month ? FetchType.MONTH : FetchType.DAY;
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(month ? DateHelper.startOfMonth(date) : DateHelper.startOfDay(date));
		this.from = calendar.getTime();
		if (month) {
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		this.to = calendar.getTime();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// One day more on each side: the server sorts timed events by their UTC date.
			final CalendarFetchResponseHandler handler = new CalendarFetchResponseHandler();
			TwyxtApi.retrieveCalendarEvents(TwyxtPrefs.getUserEmail(app), TwyxtPrefs.getAccessToken(app),
					toDateParam(DateHelper.previousDay(from)), toDateParam(DateHelper.nextDay(to)), handler);
			handler.done.await();
			if (handler.body == null) {
				Log.d(TAG, "No events reply");
				return false;
			}
			final JSONObject response = new JSONObject(new String(handler.body));
			if (!"ok".equalsIgnoreCase(response.optString("status"))) {
				Log.d(TAG, "Events not loaded: " + response.optString("error"));
				return false;
			}
			storeEvents(response.getJSONArray("data"));
			if (type == FetchType.MONTH) {
				app.addDateTimestamp(from);
			}
			return true;
		} catch (InterruptedException e) {
			Log.d(TAG, "Fetch cancelled");
		} catch (Exception e) {
			Log.e(TAG, "Fetch failed", e);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean loaded) {
		app.scheduleUiUpdate();
		AlarmSetTask.create(ChatDatabase.newInstance(app), app).execute();
	}

	/**
	 * Replaces the stored rows of each returned event, and drops stored events of the range that
	 * the server no longer has.
	 */
	void storeEvents(JSONArray data) throws JSONException {
		final ChatDatabase db = ChatDatabase.newInstance(app);
		final Set<String> uris = new HashSet<String>();
		for (int i = 0; i < data.length(); i++) {
			final CalendarEvent event = parseEvent(data.getJSONObject(i));
			if (event != null) {
				uris.add(event.getUri());
				db.deleteCalendarEvent(event.getUri());
				db.addCalendarEvent(event);
			}
		}
		final com.lo2.message.MessageCalendar stored = db.getCalendarEvents(null, null);
		for (Date day = from; !day.after(to); day = DateHelper.nextDay(day)) {
			for (CalendarEvent event : stored.getMessagesForDate(day, true)) {
				if (!uris.contains(event.getUri())) {
					db.deleteCalendarEvent(event.getUri());
				}
			}
		}
	}

	/**
	 * One event of the reply ({uri, calendardata, organizer, invite, attendee, status}). Its dates
	 * are kept as AddEventActivity keeps them: a timed event by its UTC fields, a date-only event
	 * on its day with no end. Null when the item cannot be read.
	 */
	CalendarEvent parseEvent(JSONObject item) {
		try {
			final String uri = item.getString("uri");
			final String ical = item.getString("calendardata");
			final VEvent vevent = (VEvent) new CalendarBuilder().build(new StringReader(ical))
					.getComponent(Component.VEVENT);
			final net.fortuna.ical4j.model.Date start = vevent.getStartDate().getDate();
			Date begin;
			Date end = null;
			if (start instanceof DateTime) {
				begin = DateHelper.fromDisplayZone(start);
				final DtEnd dtEnd = vevent.getEndDate(false);
				if (dtEnd != null) {
					end = DateHelper.fromDisplayZone(dtEnd.getDate());
				}
			} else {
				begin = new SimpleDateFormat("yyyyMMdd").parse(start.toString());
			}

			final boolean mine = item.optString("organizer").equalsIgnoreCase(TwyxtPrefs.getUserEmail(app));
			// AddEventActivity sends invite for US and attendee for PARTNER, relative to the organizer.
			final EventOwner participant = "1".equals(item.optString("invite")) ? EventOwner.US
					: "1".equals(item.optString("attendee")) ? (mine ? EventOwner.PARTNER : EventOwner.ME)
					: (mine ? EventOwner.ME : EventOwner.PARTNER);
			final InvitationStatus status = InvitationStatus.valueOf(
					item.optString("status", InvitationStatus.ACCEPTED.name()).toUpperCase());

			return DateHelper.parseICalEvent(ical, mine ? ProfileSide.ME : ProfileSide.PARTNER, uri, status,
					begin, begin, end, participant);
		} catch (Exception e) {
			Log.e(TAG, "Skipping an event that cannot be read: " + item, e);
			return null;
		}
	}

	/**
	 * "Y-M-D" without padding, as AddEventActivity sends dates.
	 */
	private static String toDateParam(Date date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-"
				+ calendar.get(Calendar.DAY_OF_MONTH);
	}
}
