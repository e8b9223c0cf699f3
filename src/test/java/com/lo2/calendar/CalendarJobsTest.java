/*
 * Robolectric tests that drive the calendar tab end to end against the local backend and message
 * replacements. openCalendar makes a partnered couple, starts the app signed in and shows the
 * calendar fragment, whose ViewPager holds month, day and list pages. Events are seeded on the
 * backend with saveEvent or added through AddEventActivity. The tests then check the backend's
 * iCalendar text, the local database, the drawn rows and cells, and the notification channel's
 * history. Activities the app starts are only recorded, so helpers build them and deliver results
 * by hand; await polls a Check while idling.
 */
package com.lo2.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.lo2.calendar.alarm.AlarmSet;
import com.lo2.TestCouple;
import com.lo2.base.LifeOfTwo;
import com.lo2.base.TabBadgeManager;
import com.lo2.database.ChatDatabase;
import com.lo2.fragments.CalendarFragment;
import com.lo2.e.message.ChatMessage;
import com.lo2.helpers.AddressResolver;
import com.lo2.helpers.AppConfig;
import com.lo2.helpers.ImageUtils;
import com.lo2.helpers.MessageCodec;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.MessagesOfTheDayActivity;
import com.lo2.messenger.MessengerAdapter;
import com.lo2.messenger.R;
import com.lo2.photos.PhotoGalleryActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import localserver.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The calendar tab's jobs, from the app's start signed in with a partnered account, against the
 * local backend and PubNub replacements.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

	private TestCouple couple;
	private HomeActivity home;
	private CalendarFragment calendar;
	/**
	 * The add screen's start request, kept by openAddScreen so submit can hand the result back for
	 * that same intent.
	 */
	private ShadowActivity.IntentForResult addRequest;

	/** Something the test waits for while the main looper and the replies run. */
	private interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Up to 150 rounds of TestCouple.idle, each three looper passes with 20 ms sleeps, so about
	 * nine seconds of waiting at least before the assertion fails with the given text.
	 */
	private static void await(String what, Check check) throws Exception {
		for (int i = 0; i < 150 && !check.ok(); i++) {
			TestCouple.idle();
		}
		// Checked once more, so the failure message names what never came true.
		assertTrue(what, check.ok());
	}

	/** The app started signed in, on its calendar tab. */
	private void openCalendar() throws Exception {
		couple = TestCouple.create(true);
		home = (HomeActivity) couple.startSignedIn();
		home.onClickTabCalendar(null);
		TestCouple.idle();
		// The fragment manager finds the calendar fragment by its tag "calendar".
		calendar = (CalendarFragment) home.getSupportFragmentManager().findFragmentByTag("calendar");
	}

	private ViewPager pager() {
		return (ViewPager) calendar.getView().findViewById(R.id.calendar_container);
	}

	/** The view of the calendar's page 0 (month), 1 (day) or 2 (list). */
	private View page(int index) {
		// FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id plus the
		// position, so a page is found by that tag once the pager has created it.
		return home.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.calendar_container + ":" + index).getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The event names a list shows, as its rows draw them. */
	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		// A list with no adapter yields no names. Each row is built fresh by getView with no view
		// to reuse, so rows are read as drawn without a layout pass.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(text(list.getAdapter().getView(i, null, list), R.id.rowEventName));
		}
		return names;
	}

	private List<String> dayRows() {
		ListView list = (ListView) page(1).findViewById(R.id.event_list_for_day);
		// A hidden day list counts as no rows.
		return list.getVisibility() == View.VISIBLE ? rows(list) : new ArrayList<String>();
	}

	/** Today plus days, at local midnight. */
	private static Date day(int days) {
		// Time fields are cleared before days are added, and add rolls across month ends; for
		// example, day(-2) on the 1st gives local midnight two days earlier in the month before.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	/** The given day of the month months away from this one. */
	private static Date dayOfMonth(int months, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// Goes to the 1st before adding months; for example, dayOfMonth(1, 10) on the 31st of one
		// month gives the 1st of that month, then the 1st of the next, then its 10th.
		calendar.setTime(day(0));
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, months);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		return calendar.getTime();
	}

	private static String ymd(Date date) {
		// Month and day come without leading zeros, the form the backend's start-date and end-date
		// fields get in these tests.
		return DateFormat.format("yyyy-M-d", date).toString();
	}

	private static String dayTitle(Date date) {
		// The same pattern the day page uses for its date title, so titles can be compared as
		// text.
		return DateFormat.format("MMMM d, yyyy", date).toString();
	}

	/** An event saved on the backend by one of the couple with the add screen's fields; its uri. */
	private static String saveEvent(TestCouple.Account who, String summary, Date day, String... more) throws Exception {
		// The first eight entries are the four fixed name/value pairs and more follows them. post
		// pairs entries two by two, so more must hold an even count.
		String[] params = new String[8 + more.length];
		String[] base = {"email", who.email, "access_token", who.token, "summary", summary, "start-date", ymd(day)};
		System.arraycopy(base, 0, params, 0, 8);
		System.arraycopy(more, 0, params, 8, more.length);
		// The reply's data holds the new event's uri; the edit test later checks that the uri
		// stays the same.
		return TestCouple.post("/calendar/addEvent", params).getJSONObject("data").getString("uri");
	}

	/** The couple's events the backend holds. */
	private JSONArray backendEvents() throws Exception {
		return TestCouple.post("/calendar/retrieveEvents", "email", couple.user.email, "access_token", couple.user.token)
				.getJSONArray("data");
	}

	private JSONObject backendEvent(String summary) throws Exception {
		JSONArray events = backendEvents();
		for (int i = 0; i < events.length(); i++) {
			// The iCalendar SUMMARY line is matched up to its CRLF ending, so "Lunch" doesn't
			// match an event named "Lunch break".
			if (events.getJSONObject(i).getString("calendardata").contains("SUMMARY:" + summary + "\r\n")) {
				return events.getJSONObject(i);
			}
		}
		// null when no event has that summary, which the edit and delete tests assert.
		return null;
	}

	private List<String> storedOn(Date date) {
		List<String> names = new ArrayList<String>();
		// Reads, through a new database instance on the home activity, the events the app stored
		// locally for that date.
		for (CalendarEvent event : ChatDatabase.newInstance(home).getCalendarEvents(null, null).getMessagesForDate(date, true)) {
			names.add(event.getSummary());
		}
		return names;
	}

	/** The calendar messages published on the couple's notification channel. */
	private String notifications() throws Exception {
		// The history comes back as JSON text, and tests search it for fields such as
		// "type":"CANCEL".
		return couple.history(couple.channel("notificationChannel")).toString();
	}

	/** Plus on the calendar tab: the add screen the app starts, with the home screen behind it. */
	private AddEventActivity openAddScreen() {
		home.onClickPlus(null);
		// Robolectric only records the start for a result, so the recorded intent is checked and
		// then used to build the screen.
		addRequest = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(AddEventActivity.class.getName(), addRequest.intent.getComponent().getClassName());
		// The home screen is paused and stopped as the system does when another activity covers
		// it; submit later runs the matching restart and resume.
		couple.home.pause().stop();
		return Robolectric.buildActivity(AddEventActivity.class, addRequest.intent).setup().get();
	}

	/** Done once the backend has answered: the result goes back and the home screen comes to the front. */
	private Intent submit(final AddEventActivity add) throws Exception {
		// Done sends the event to the backend, and the screen finishes only after the reply, so
		// the test waits for that.
		add.onClickDone(null);
		await("the add screen closes", new Check() {
			public boolean ok() {
				return add.isFinishing();
			}
		});
		Intent result = shadowOf(add).getResultIntent();
		// Replays the return to the home screen in the system's order: restart, result delivery,
		// then resume and postResume.
		couple.home.restart();
		shadowOf(home).receiveResult(addRequest.intent, shadowOf(add).getResultCode(), result);
		couple.home.resume().postResume();
		TestCouple.idle();
		return result;
	}

	/** The day page on today, with the rows of the given events fetched from the backend. */
	private void todayWith(final String... summaries) throws Exception {
		// Today switches to the day page on today. The rows arrive after the backend fetch, hence
		// the wait for every given summary.
		home.onClickToday(null);
		await("today's rows " + java.util.Arrays.toString(summaries), new Check() {
			public boolean ok() {
				return dayRows().containsAll(java.util.Arrays.asList(summaries));
			}
		});
	}

	/** A tap on the day page's first row: the details screen the app starts. */
	private EventDetailsActivity openFirstRow() {
		ListView list = (ListView) page(1).findViewById(R.id.event_list_for_day);
		// Clicking a freshly built first row makes the app start the details screen, which is then
		// built from the recorded intent.
		list.getAdapter().getView(0, null, list).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();
	}

	private static View findButton(View root, String label) {
		// A depth-first search through child views; the first button whose text equals the label
		// wins.
		if (root instanceof Button && ((Button) root).getText().toString().equals(label)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = findButton(((ViewGroup) root).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static int drawableOf(ImageView view) {
		// The shadow records the resource id the drawable was made from, so icons are compared as
		// resource ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	// ---------------------------------------------------------------------------------------
	// Jobs

	/** 1. Month, day and list pages by tab and swipe; Today goes back to today. */
	@Test
	public void pagesByTabAndSwipeAndTodayButton() throws Exception {
		openCalendar();
		assertTrue(calendar.isVisible());
		assertEquals(0, pager().getCurrentItem());
		// Selected tabs are expected to show this text color.
		int selected = home.getResources().getColor(R.color.calendar_bar_selected_text);

		calendar.getView().findViewById(R.id.dayTab).performClick();
		assertEquals(1, pager().getCurrentItem());
		assertEquals(selected, ((TextView) calendar.getView().findViewById(R.id.dayTab)).getCurrentTextColor());

		// Moves the pager directly, as a swipe would, to check that the tab bar follows the pager
		// and not only taps.
		pager().setCurrentItem(2);
		TestCouple.idle();
		assertEquals(selected, ((TextView) calendar.getView().findViewById(R.id.listTab)).getCurrentTextColor());
		// The selected list tab is expected to lose its background while the unselected day tab
		// keeps one.
		assertNull(calendar.getView().findViewById(R.id.listTab).getBackground());
		assertNotNull(calendar.getView().findViewById(R.id.dayTab).getBackground());

		calendar.getView().findViewById(R.id.monthTab).performClick();
		assertEquals(0, pager().getCurrentItem());

		pager().setCurrentItem(1);
		page(1).findViewById(R.id.previousDay).performClick();
		page(1).findViewById(R.id.previousDay).performClick();
		// Two taps back from today; the Today button's image then turns to its unselected state.
		assertEquals(dayTitle(day(-2)), text(page(1), R.id.event_date));
		assertEquals(R.drawable.today_button_unselected, drawableOf((ImageView) calendar.getView().findViewById(R.id.todayButton)));

		// Today is expected to land on the day page showing today, with the selected image.
		home.onClickToday(calendar.getView().findViewById(R.id.todayButton));
		assertEquals(1, pager().getCurrentItem());
		assertEquals(dayTitle(day(0)), text(page(1), R.id.event_date));
		assertEquals(R.drawable.today_button_selected, drawableOf((ImageView) calendar.getView().findViewById(R.id.todayButton)));
	}

	/** 2. Month grid: previous/next month, owner icons per day, a day's photo; months fetched and stored. */
	@Test
	public void monthGridFetchesAndDrawsEachMonth() throws Exception {
		openCalendar();
		final Date tenth = dayOfMonth(1, 10);
		saveEvent(couple.partner, "Her trip", tenth);
		// The partner's own event and the user's event shared with invite 1 are expected on the
		// tenth as the "hers" and "ours" icons.
		saveEvent(couple.user, "Our dinner", tenth, "invite", "1");

		assertEquals(DateFormat.format("MMMM yyyy", day(0)).toString(), text(page(0), R.id.title));
		page(0).findViewById(R.id.nextMonth).performClick();
		assertEquals(DateFormat.format("MMMM yyyy", tenth).toString(), text(page(0), R.id.title));
		// Moving to the next month makes the app fetch it; both icons appear once the reply is
		// drawn.
		await("next month fetched and drawn", new Check() {
			public boolean ok() {
				return ownerIcons(tenth).size() == 2;
			}
		});
		// The fetched month is also expected in the local database.
		assertEquals("[Her trip, Our dinner]", sorted(storedOn(tenth)));
		assertTrue(ownerIcons(tenth).toString(), ownerIcons(tenth).contains(R.drawable.calendar_hers)
				&& ownerIcons(tenth).contains(R.drawable.calendar_ours));

		// A day with a photo (the map the photo tab fills) shows it, its number as a small badge.
		AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(home.getString(R.string.aws_access_ID),
				home.getString(R.string.aws_secret_key)));
		// Sets up the test's client with the endpoint the app's image code uses, so the upload
		// reaches the same store the app reads from.
		ImageUtils.useS3Endpoint(home, s3);
		String bucket = home.getString(AppConfig.getBucketResId());
		String key = couple.user.uuid() + "/photos/thumb.png";
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(png.size());
		s3.putObject(bucket, key, new java.io.ByteArrayInputStream(png.toByteArray()), metadata);
		java.util.HashMap<Long, String> thumbnails = new java.util.HashMap<Long, String>();
		final Date first = dayOfMonth(0, 1);
		// Keys of the thumbnail map are seconds since the epoch at the day's local midnight, hence
		// getTime() / 1000; the value is a presigned link to the uploaded PNG.
		thumbnails.put(first.getTime() / 1000, s3.generatePresignedUrl(new GeneratePresignedUrlRequest(bucket, key)).toString());
		((LifeOfTwo) home.getApplication()).setThumbnailByDate(thumbnails);
		// Going back rebuilds the current month's grid, now with the thumbnail map set.
		page(0).findViewById(R.id.previousMonth).performClick();
		assertEquals(DateFormat.format("MMMM yyyy", day(0)).toString(), text(page(0), R.id.title));
		final View cell = cell(first);
		assertEquals("1", text(cell, R.id.date));
		// Over a photo, the day number is expected in white.
		assertEquals(android.graphics.Color.WHITE, ((TextView) cell.findViewById(R.id.date)).getCurrentTextColor());
		await("the photo shown", new Check() {
			public boolean ok() {
				return ((ImageView) cell.findViewById(R.id.date_icon)).getDrawable() != null;
			}
		});
	}

	/** The month grid's cell of a day of the month it shows, as its adapter draws it. */
	private View cell(Date date) {
		GridView grid = (GridView) page(0).findViewById(R.id.gridview);
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
		day.set(Calendar.DAY_OF_MONTH, 1);
		// The 1st of the month sits at its weekday number minus 2, Sunday being 1; for example,
		// when the 1st is a Wednesday (4), the 10th is at position 4 − 2 + 10 = 12.
		return grid.getAdapter().getView(day.get(Calendar.DAY_OF_WEEK) - 2 + dayOfMonth, null, grid);
	}

	private List<Integer> ownerIcons(Date date) {
		LinearLayout icons = (LinearLayout) cell(date).findViewById(R.id.owner_icons_container);
		List<Integer> owners = new ArrayList<Integer>();
		for (int i = 0; i < icons.getChildCount(); i++) {
			owners.add(drawableOf((ImageView) icons.getChildAt(i)));
		}
		return owners;
	}

	private static String sorted(List<String> names) {
		// Sorts the given list in place, so the comparison doesn't depend on the order the backend
		// or database returns.
		java.util.Collections.sort(names);
		return names.toString();
	}

	/** 3. A tap on a day of the grid opens that day's page; previous and next day move it. */
	@Test
	public void tapADayOpensItsPage() throws Exception {
		openCalendar();
		// The 15th, or the 14th when today is the 15th, so the tapped day is never today.
		final Date other = dayOfMonth(0, Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 15 ? 14 : 15);
		saveEvent(couple.partner, "Yoga", other);
		// The current month was loaded before the event was saved; leaving and coming back fetches
		// it again.
		page(0).findViewById(R.id.nextMonth).performClick();
		page(0).findViewById(R.id.previousMonth).performClick();
		await("the month fetched and drawn", new Check() {
			public boolean ok() {
				return ownerIcons(other).size() == 1;
			}
		});

		// Tapping the cell is expected to switch the pager to the day page on that date.
		cell(other).performClick();
		assertEquals(1, pager().getCurrentItem());
		assertEquals(dayTitle(other), text(page(1), R.id.event_date));
		assertEquals(DateFormat.format("EEEE", other).toString(), text(page(1), R.id.event_day));
		assertEquals("[Yoga]", dayRows().toString());

		page(1).findViewById(R.id.nextDay).performClick();
		// 86,400,000 ms is one day on from the tapped date.
		assertEquals(dayTitle(new Date(other.getTime() + 86400000L)), text(page(1), R.id.event_date));
		// The next day has no events, and the landing view is expected in place of a list.
		assertEquals(View.VISIBLE, page(1).findViewById(R.id.calendar_landing).getVisibility());
		page(1).findViewById(R.id.previousDay).performClick();
		assertEquals(dayTitle(other), text(page(1), R.id.event_date));
		assertEquals("[Yoga]", dayRows().toString());
	}

	/**
	 * 4. Plus: an event with every field, shared by both, repeating weekly 3 times with a
	 * reminder, is saved on the backend, stored, shown on its day and sent to the partner. An
	 * empty title is refused.
	 */
	@Test
	public void addAnEvent() throws Exception {
		openCalendar();
		AddEventActivity add = openAddScreen();

		// With the title empty, Done only shows a toast and the screen stays open.
		add.onClickDone(null);
		assertEquals(add.getString(R.string.calendar_every_event_needs_a_title), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		((EditText) add.findViewById(R.id.eventSummary)).setText("Dinner");
		((EditText) add.findViewById(R.id.eventLocation)).setText("Luigi's");
		((EditText) add.findViewById(R.id.eventDesc)).setText("Bring wine");
		((Spinner) add.findViewById(R.id.repeats_spinner)).setSelection(2);
		TestCouple.idle();
		AlertDialog count = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(add.getString(R.string.calendar_repeat_how_many_times), shadowOf(count).getTitle().toString());
		((EditText) shadowOf(count).getView()).setText("3");
		count.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestCouple.idle();
		((Spinner) add.findViewById(R.id.reminder_spinner)).setSelection(2);
		// The couple is partnered, so the "us" choice is enabled. It is expected to give invite 1
		// on the backend and participant US in the published message.
		assertTrue(add.findViewById(R.id.usRadioButton).isEnabled());
		add.findViewById(R.id.usRadioButton).performClick();

		// The add screen's result carries the event's start date.
		Date start = (Date) submit(add).getSerializableExtra("date");

		String ical = backendEvent("Dinner").getString("calendardata");
		assertTrue(ical, ical.contains("LOCATION:Luigi's") && ical.contains("DESCRIPTION:Bring wine")
				&& ical.contains("RRULE:FREQ=WEEKLY;COUNT=3") && ical.contains("TRIGGER:-PT15M"));
		assertEquals("1", backendEvent("Dinner").getString("invite"));
		assertEquals("[Dinner]", storedOn(start).toString());
		assertEquals(1, pager().getCurrentItem());
		assertEquals(dayTitle(start), text(page(1), R.id.event_date));
		await("the day page shows it", new Check() {
			public boolean ok() {
				return dayRows().contains("Dinner");
			}
		});
		await("the partner is told", new Check() {
			public boolean ok() throws Exception {
				return notifications().contains("\"summary\":\"Dinner\"");
			}
		});
		assertTrue(notifications().contains("\"participant\":\"US\""));
		// The backend's recorded pushes are expected to name the partner's uuid.
		assertTrue(BackendServer.recorded("push").toString().contains("push_" + couple.partner.uuid()));
	}

	/** 4b. West of UTC, an all-day event added late in the day stays on its day. */
	@Test
	public void addAnAllDayEventWestOfUtc() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The zone is set before the app starts and restored in finally, so later tests in the
		// same process get the original zone back.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			openCalendar();
			AddEventActivity add = openAddScreen();
			((EditText) add.findViewById(R.id.eventSummary)).setText("Gala");
			((View) add.findViewById(R.id.startDate).getParent()).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestCouple.idle();
			TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
			// 21:00 in New York is already the next day in UTC, 02:00 at UTC−5; the test expects
			// the all-day event to stay on today.
			time.updateTime(21, 0);
			time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			add.findViewById(R.id.allDayToggle).performClick();

			Date start = (Date) submit(add).getSerializableExtra("date");

			assertEquals(dayTitle(day(0)), dayTitle(start));
			assertEquals(dayTitle(day(0)), text(page(1), R.id.event_date));
			assertEquals("[Gala]", storedOn(day(0)).toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** 5. Edit from the details screen: the backend updates the event and the screen shows it. */
	@Test
	public void editAnEventFromItsDetails() throws Exception {
		openCalendar();
		// The uri is kept to show that editing updates the same event instead of making a new one.
		String uri = saveEvent(couple.user, "Lunch", day(0), "location", "Cafe");
		todayWith("Lunch");
		EventDetailsActivity details = openFirstRow();

		details.onClickEdit(null);
		ShadowActivity.IntentForResult edit = shadowOf(details).getNextStartedActivityForResult();
		// The details screen starts the edit for a result; the recorded intent is built into a
		// running add screen.
		final AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, edit.intent).setup().get();
		assertEquals(add.getString(R.string.calendar_edit_event), text(add.getWindow().getDecorView(), R.id.addEventTitle));
		assertEquals("Lunch", ((EditText) add.findViewById(R.id.eventSummary)).getText().toString());
		((EditText) add.findViewById(R.id.eventSummary)).setText("Long lunch");
		add.onClickDone(null);
		await("the edit screen closes", new Check() {
			public boolean ok() {
				return add.isFinishing();
			}
		});
		// The edited result is delivered to the details screen, which is expected to show the new
		// title.
		shadowOf(details).receiveResult(edit.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

		assertEquals("Long lunch", text(details.getWindow().getDecorView(), R.id.eventTitleText));
		assertEquals(uri, backendEvent("Long lunch").getString("uri"));
		// The old summary is gone from the backend, and the local database holds only the new one.
		assertNull(backendEvent("Lunch"));
		assertEquals("[Long lunch]", storedOn(day(0)).toString());
		await("the partner is told", new Check() {
			public boolean ok() throws Exception {
				return notifications().contains("\"type\":\"UPDATE\"");
			}
		});
	}

	/** 6. Details show the owner, the dates, the repeat and the reminder. */
	@Test
	public void detailsShowOwnerDatesRepeatAndReminder() throws Exception {
		openCalendar();
		// Times 18:30–19:15, weekly three times, a 15-minute reminder, shared by both.
		saveEvent(couple.user, "Run", day(0), "start-time", "18:30", "end-date", ymd(day(0)), "end-time", "19:15",
				"freq", "WEEKLY", "count", "3", "trigger", "-PT15M", "invite", "1");
		todayWith("Run");
		View screen = openFirstRow().getWindow().getDecorView();

		assertEquals("Run", text(screen, R.id.eventTitleText));
		assertEquals("Every week (3x)", text(screen, R.id.repeatText));
		assertEquals("15 minutes before", text(screen, R.id.reminderText));
		// The expected times are read as UTC and formatted in the default zone, so the assertions
		// expect the details screen to show the backend's times converted to local time.
		Date start = Date.from(java.time.Instant.parse(DateFormat.format("yyyy-MM-dd", day(0)) + "T18:30:00Z"));
		Date end = Date.from(java.time.Instant.parse(DateFormat.format("yyyy-MM-dd", day(0)) + "T19:15:00Z"));
		java.text.SimpleDateFormat complete = new java.text.SimpleDateFormat("h:mm a, EEEE, MMMM d, yyyy");
		assertEquals(complete.format(start), text(screen, R.id.eventStartDateText));
		assertEquals(complete.format(end), text(screen, R.id.eventEndDateText));
		assertEquals(new java.text.SimpleDateFormat("EEEE").format(start) + ",", text(screen, R.id.eventDayText));
		// A shared event is expected to show the "us" owner image.
		assertEquals(R.drawable.us_straight_hires, drawableOf((ImageView) screen.findViewById(R.id.eventOwner)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.eventDetailsBottom).getVisibility());
	}

	/**
	 * 7. Delete: the event is gone at once, the backend cancels it and the partner is told; when
	 * the backend refuses, it comes back with a toast.
	 */
	@Test
	public void deleteAnEvent() throws Exception {
		openCalendar();
		final String uri = saveEvent(couple.user, "Dentist", day(0));
		saveEvent(couple.user, "Gym", day(0));
		todayWith("Dentist", "Gym");
		EventDetailsActivity details = openFirstRow();
		final String deleted = text(details.getWindow().getDecorView(), R.id.eventTitleText);
		// Which event comes first isn't fixed, so the name shown decides which one is kept.
		final String kept = deleted.equals("Dentist") ? "Gym" : "Dentist";

		// While the test holds this lock the backend replacement answers nothing, so the checks
		// inside see the app's state right after the tap and before any reply.
		synchronized (backendLock()) {
			details.onClickCancel(null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestCouple.idle();
			assertTrue(details.isFinishing());
			assertEquals("[" + kept + "]", storedOn(day(0)).toString());
			// The event is gone from the database and the day page before the backend has replied.
			assertEquals("[" + kept + "]", dayRows().toString());
		}
		await("the backend cancels it", new Check() {
			public boolean ok() throws Exception {
				return backendEvent(deleted) == null;
			}
		});
		await("the partner is told", new Check() {
			public boolean ok() throws Exception {
				return notifications().contains("\"type\":\"CANCEL\"");
			}
		});

		// A minimum client version of 999 makes the backend refuse the delete; it is set back to 0
		// in finally for later tests.
		BackendServer.setSetting("minClientVersion", "999");
		try {
			synchronized (backendLock()) {
				details = openFirstRow();
				details.onClickCancel(null);
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				TestCouple.idle();
				// Removed at once, even though the backend will refuse.
				assertEquals("[]", dayRows().toString());
			}
			await("refused with a toast", new Check() {
				public boolean ok() {
					return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed deleting event.");
				}
			});
			// After the refusal, the app is expected to put the event back on the day page.
			await("it comes back", new Check() {
				public boolean ok() {
					return dayRows().contains(kept);
				}
			});
		} finally {
			BackendServer.setSetting("minClientVersion", "0");
		}
		assertEquals("[" + kept + "]", storedOn(day(0)).toString());
		assertNotNull(backendEvent(kept));
	}

	/** Held by the test, the backend replacement answers nothing until it is let go. */
	private static Object backendLock() throws Exception {
		// The lock is a private static field of the backend replacement, read by reflection.
		Field lock = BackendServer.class.getDeclaredField("lock");
		lock.setAccessible(true);
		return lock.get(null);
	}

	/**
	 * 8. A reminder: its alarm is set for the reminder time; the alarm shows it (a dialog in the
	 * app, a notification outside it) and sets the next one.
	 */
	@Test
	public void reminderAlarmShowsTheEvent() throws Exception {
		openCalendar();
		pager().setCurrentItem(1);
		// The add screen is opened on tomorrow's day page; the event's start comes back from the
		// result.
		page(1).findViewById(R.id.nextDay).performClick();
		AddEventActivity add = openAddScreen();
		((EditText) add.findViewById(R.id.eventSummary)).setText("Movie");
		((Spinner) add.findViewById(R.id.reminder_spinner)).setSelection(2);
		Date start = (Date) submit(add).getSerializableExtra("date");

		final AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
		await("the alarm is set", new Check() {
			public boolean ok() {
				return reminderAlarm(alarms) != null;
			}
		});
		ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarm(alarms);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The alarm fires at the start minus 15 × 60,000 ms; for a start at 10:00, that is 09:45.
		assertEquals(start.getTime() - 15 * 60000L, alarm.triggerAtTime);
		// Cancelling it leaves reminderAlarm free to find only the alarm the receiver sets next.
		alarms.cancel(alarm.operation);

		// Sending the pending intent stands in for the alarm going off.
		alarm.operation.send();
		TestCouple.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// on the home screen's window: a dialog needs an activity (the receiver's context has no window)
		assertEquals(home, ((android.content.ContextWrapper) dialog.getContext()).getBaseContext());
		assertEquals("Movie\nIn 15 minutes at " + DateFormat.format("h:mm a", start),
				shadowOf(dialog).getMessage().toString());
		await("the next alarm is set", new Check() {
			public boolean ok() {
				return reminderAlarm(alarms) != null;
			}
		});

		// With the home screen destroyed, the next alarm is expected as a notification instead of
		// a dialog.
		couple.home.pause().stop().destroy();
		reminderAlarm(alarms).operation.send();
		TestCouple.idle();
		List<Notification> shown = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Movie", shadowOf(shown.get(0)).getContentTitle().toString());
	}

	/** Two events with the same reminder time: the one alarm shows both. */
	@Test
	public void remindersAtTheSameTimeShowEveryEvent() throws Exception {
		openCalendar();
		pager().setCurrentItem(1);
		page(1).findViewById(R.id.nextDay).performClick();
		Date[] starts = new Date[2];
		String[] summaries = {"Movie", "Dinner"};
		for (int i = 0; i < 2; i++) {
			AddEventActivity add = openAddScreen();
			((EditText) add.findViewById(R.id.eventSummary)).setText(summaries[i]);
			((Spinner) add.findViewById(R.id.reminder_spinner)).setSelection(2);
			starts[i] = (Date) submit(add).getSerializableExtra("date");
		}
		// Both events have the same start, so their reminders fall at the same time.
		assertEquals(starts[0], starts[1]);

		final AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
		final ShadowAlarmManager.ScheduledAlarm[] both = new ShadowAlarmManager.ScheduledAlarm[1];
		await("the alarm is set for both events", new Check() {
			public boolean ok() {
				for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
					// An alarm with no operation or no id array is passed over. The last alarm
					// whose extra holds two ids is kept.
					String[] ids = alarm.operation == null ? null
							: shadowOf(alarm.operation).getSavedIntent().getStringArrayExtra(AlarmSet.KEY_ALARM_IDS);
					both[0] = ids != null && ids.length == 2 ? alarm : both[0];
				}
				return both[0] != null;
			}
		});
		couple.home.pause().stop().destroy();
		// With no activity left, each event is expected as its own notification.
		both[0].operation.send();
		TestCouple.idle();
		List<String> titles = new java.util.ArrayList<String>();
		for (Notification shown : shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications()) {
			titles.add(shadowOf(shown).getContentTitle().toString());
		}
		java.util.Collections.sort(titles);
		assertEquals(java.util.Arrays.asList("Dinner", "Movie"), titles);
	}

	/** The alarm set for EventAlarmReceiver, if any. */
	private static ShadowAlarmManager.ScheduledAlarm reminderAlarm(AlarmManager alarms) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// The alarm is matched by the receiver class its saved intent targets.
			if (alarm.operation != null && EventAlarmReceiver.class.getName().equals(
					shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	/** 9. The partner's calendar message badges the calendar tab and the day is fetched again. */
	@Test
	public void partnersCalendarMessageBadgesTheTabAndFetchesTheDay() throws Exception {
		// The count is static and survives across tests in one process, so it is reset before the
		// app starts.
		Field count = TabBadgeManager.class.getDeclaredField("secondTabCount");
		count.setAccessible(true);
		count.setInt(null, 0);
		openCalendar();
		// The app must be listening before the partner's message is published, or the message
		// would go unseen.
		couple.awaitSubscribed();
		home.onClickToday(null);
		// The add screen covers the home screen, which is paused and stopped while the message
		// arrives.
		openAddScreen();

		String uri = saveEvent(couple.partner, "Concert", day(0));
		// The partner's event as a calendar message, built by the same codec the app decodes with.
		CalendarEvent concert = new CalendarEventBuilder().withUri(uri).withSummary("Concert").withDateStart(day(0))
				.withType(ICalComponentType.VEVENT).withStatus(InvitationStatus.ACCEPTED)
				.withOrganizer(ProfileSide.ME).withParticipant(EventOwner.ME).build();
		couple.publishAsPartner(couple.channel("notificationChannel"),
				MessageCodec.buildCalendarMessage(concert, couple.partner.email, "PERSONAL", couple.partner.uuid()));

		await("the day is fetched again", new Check() {
			public boolean ok() {
				return storedOn(day(0)).contains("Concert");
			}
		});
		View tab = home.getActionBar().getTabAt(1).getCustomView();
		// The badge is the second child of the view group holding the tab's custom view.
		TextView badge = (TextView) ((ViewGroup) tab.getParent()).getChildAt(1);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
	}

	/**
	 * 10. The list page: events by date; pulling down loads the month before, "load more" the
	 * month after; a date header opens that day.
	 */
	@Test
	public void listPageLoadsOlderAndNewerMonthsAndOpensADay() throws Exception {
		openCalendar();
		final Date before = dayOfMonth(-1, 10);
		final Date after = dayOfMonth(1, 10);
		// The three events fall in last month, this month and next month, one per list block.
		saveEvent(couple.partner, "Old", before);
		saveEvent(couple.partner, "Now", day(0));
		saveEvent(couple.user, "Later", after);
		home.onClickToday(null);
		calendar.getView().findViewById(R.id.listTab).performClick();
		await("this month listed", new Check() {
			public boolean ok() {
				return dates().toString().equals("[" + dayTitle(day(0)) + "]");
			}
		});

		// Pulling the scroll view down is expected to load the month before, above today's block.
		pullDown(page(2).findViewById(R.id.scrollView));
		await("the month before listed", new Check() {
			public boolean ok() {
				return dates().size() == 2;
			}
		});
		assertEquals("[" + dayTitle(before) + ", " + dayTitle(day(0)) + "]", dates().toString());

		LinearLayout blocks = (LinearLayout) page(2).findViewById(R.id.event_list_container);
		View newest = blocks.getChildAt(blocks.getChildCount() - 1);
		// The newest block carries the "load more" button, which loads the month after.
		assertEquals(View.VISIBLE, newest.findViewById(R.id.load_more_btn).getVisibility());
		newest.findViewById(R.id.load_more_btn).performClick();
		await("the month after listed", new Check() {
			public boolean ok() {
				return dates().size() == 3;
			}
		});
		assertEquals("[" + dayTitle(before) + ", " + dayTitle(day(0)) + ", " + dayTitle(after) + "]", dates().toString());
		assertEquals("[Old]", rows((ListView) blocks.getChildAt(0).findViewById(R.id.event_list_for_day)).toString());

		// A block's date header is expected to open the day page on that date.
		blocks.getChildAt(0).findViewById(R.id.dayHeader).performClick();
		assertEquals(1, pager().getCurrentItem());
		assertEquals(dayTitle(before), text(page(1), R.id.event_date));
		assertEquals("[Old]", dayRows().toString());
	}

	/** A finger pulling the view down by 600 pixels and letting go. */
	private static void pullDown(View view) {
		// Starts at y 10 and moves in 20 px steps up to 610, 600 px in all, with every event
		// stamped at the same time.
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 610; y += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	private List<String> dates() {
		List<String> dates = new ArrayList<String>();
		LinearLayout blocks = (LinearLayout) page(2).findViewById(R.id.event_list_container);
		for (int i = 0; i < blocks.getChildCount(); i++) {
			// Each child of the list container is one date block; its title is read as shown.
			dates.add(text(blocks.getChildAt(i), R.id.event_date));
		}
		return dates;
	}

	/** 11. Photos and messages of the shown day open from the day page. */
	@Test
	public void photosAndMessagesOfTheDayOpenFromTheDayPage() throws Exception {
		openCalendar();
		pager().setCurrentItem(1);
		page(1).findViewById(R.id.previousDay).performClick();

		findButton(page(1), home.getString(R.string.calendar_photos_of_this_day)).performClick();
		Intent photos = shadowOf(home).getNextStartedActivity();
		assertEquals(PhotoGalleryActivity.class.getName(), photos.getComponent().getClassName());
		// The gallery is expected to open with a back button and the shown day's date, here
		// yesterday.
		assertTrue(photos.getBooleanExtra("useBackButton", false));
		assertEquals(dayTitle(day(-1)), dayTitle((Date) photos.getSerializableExtra("date")));
		Robolectric.buildActivity(PhotoGalleryActivity.class, photos).setup();

		// the partner's messages early yesterday and early today, in the couple's archive
		for (Date sent : new Date[] {new Date(day(-1).getTime() + 60000), new Date(day(0).getTime() + 60000)}) {
			// Each message's text is the encrypted title of its own day, so the shown text tells
			// which day it came from.
			JSONObject message = new JSONObject(MessageCodec.buildTextChatMessage(
					AddressResolver.encryptValue(home, dayTitle(sent)), couple.partner.uuid()));
			couple.publishAsPartner(couple.channel("archiveInsertChannel"),
					message.put("sendTime", String.valueOf(sent.getTime() * 10000)).toString());
		}
		findButton(page(1), home.getString(R.string.calendar_messages_of_this_day)).performClick();
		Intent messages = shadowOf(home).getNextStartedActivity();
		assertEquals(MessagesOfTheDayActivity.class.getName(), messages.getComponent().getClassName());
		assertEquals(dayTitle(day(-1)), dayTitle((Date) messages.getSerializableExtra("date")));
		final ListView shown = (ListView) Robolectric.buildActivity(MessagesOfTheDayActivity.class, messages).setup().get()
				.findViewById(R.id.conversationListView);
		await("the day's messages", new Check() {
			public boolean ok() {
				return shown.getAdapter().getCount() > 0;
			}
		});
		// A further idle gives any late message time to arrive before the count is checked.
		TestCouple.idle();
		// Only yesterday's message is expected, and its text decrypts to yesterday's title.
		assertEquals(1, shown.getAdapter().getCount());
		assertEquals(dayTitle(day(-1)), ((ChatMessage) ((MessengerAdapter) shown.getAdapter()).getMessage(0)).getText().toString());
	}

	/** 12. The repeat and reminder choosers start from the add screen and return the choice to it. */
	@Test
	public void repeatAndReminderChoosersReturnTheChoice() throws Exception {
		openCalendar();
		AddEventActivity add = openAddScreen();
		((EditText) add.findViewById(R.id.eventSummary)).setText("Piano");

		View repeatLabel = findLabel(add, R.string.calendar_repeats);
		repeatLabel.performClick();
		ShadowActivity.IntentForResult repeat = shadowOf(add).getNextStartedActivityForResult();
		// The repeat chooser is started with request code 123.
		assertEquals(123, repeat.requestCode);
		SelectFromListActivity chooser = Robolectric.buildActivity(SelectFromListActivity.class, repeat.intent).setup().get();
		ListView list = (ListView) chooser.findViewById(R.id.selectList);
		// Position 3, "Every month", with a count of 4 is expected as FREQ=MONTHLY;COUNT=4 on the
		// backend.
		assertEquals("Every month", listText(list, 3));
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		chooser.onClickDone(null);
		AlertDialog count = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(count).getView()).setText("4");
		count.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestCouple.idle();
		assertTrue(chooser.isFinishing());
		shadowOf(add).receiveResult(repeat.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

		add.findViewById(R.id.reminderLabel).performClick();
		ShadowActivity.IntentForResult reminder = shadowOf(add).getNextStartedActivityForResult();
		// The reminder chooser is started with request code 143; position 4 is expected as
		// TRIGGER:-PT1H.
		assertEquals(143, reminder.requestCode);
		chooser = Robolectric.buildActivity(SelectFromListActivity.class, reminder.intent).setup().get();
		list = (ListView) chooser.findViewById(R.id.selectList);
		list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
		chooser.onClickDone(null);
		shadowOf(add).receiveResult(reminder.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		TestCouple.idle();

		// The choices came back through the results, and the spinners show them.
		assertEquals(3, ((Spinner) add.findViewById(R.id.repeats_spinner)).getSelectedItemPosition());
		assertEquals(4, ((Spinner) add.findViewById(R.id.reminder_spinner)).getSelectedItemPosition());
		submit(add);
		String ical = backendEvent("Piano").getString("calendardata");
		assertTrue(ical, ical.contains("RRULE:FREQ=MONTHLY;COUNT=4") && ical.contains("TRIGGER:-PT1H"));
	}

	private static String listText(ListView list, int position) {
		return text(list.getAdapter().getView(position, null, list), R.id.listText);
	}

	private static View findLabel(Activity activity, int label) {
		// Finds the view by its shown text, for a label that has no id used here.
		return findText(activity.getWindow().getDecorView(), activity.getString(label));
	}

	private static View findText(View root, String label) {
		// A depth-first search; the first TextView, buttons included, whose text equals the label
		// wins.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(label)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = findText(((ViewGroup) root).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
