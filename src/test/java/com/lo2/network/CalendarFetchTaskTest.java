/*
 * Tests CalendarFetchTask.storeEvents directly, with no request. A stale event is stored for a
 * local day, a reply array of two iCal events is handed to the task, and the database is read back
 * one day at a time. The default zone is switched to New York for the test and restored after it,
 * and the user's email is put in the Twyxt preferences to match the organizer that reply writes
 * into each entry.
 */
package com.lo2.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lo2.base.LifeOfTwo;
import com.lo2.calendar.CalendarEvent;
import com.lo2.calendar.CalendarEventBuilder;
import com.lo2.calendar.EventOwner;
import com.lo2.calendar.ICalComponentType;
import com.lo2.calendar.InvitationStatus;
import com.lo2.calendar.ProfileSide;
import com.lo2.calendar.RepeatFrequency;
import com.lo2.database.ChatDatabase;
import com.lo2.message.MessageCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarFetchTaskTest {

	/**
	 * Captured when the instance is made, before the test changes the default, so restoreZone can
	 * put it back for later tests in the same JVM.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Builds one server entry: the organizer is the email the test stores as the user's, and the
	 * event text is wrapped in a minimal VCALENDAR with CRLF line ends and the uri reused as UID;
	 * vevent must end in CRLF itself.
	 */
	private static JSONObject reply(String uri, String vevent, String attendee) throws Exception {
		return new JSONObject().put("uri", uri).put("organizer", "me@example.com").put("invite", "0")
				.put("attendee", attendee).put("status", "ACCEPTED")
				.put("calendardata", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:"
						+ uri + "\r\nDTSTAMP:20300101T000000Z\r\n" + vevent + "END:VEVENT\r\nEND:VCALENDAR\r\n");
	}

	/**
	 * clear() zeroes every field first, so the result is local midnight of that day in the current
	 * default zone; month is Calendar's zero-based constant, e.g. Calendar.MARCH is 2.
	 */
	private static Date local(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day);
		return calendar.getTime();
	}

	/**
	 * A fetched day: the server's iCal events are stored on their local days with their fields, and
	 * a stored event of that day the server no longer has is dropped.
	 */
	@Test
	public void storesTheRepliedEventsOnTheirDaysAndDropsTheStaleOnes() throws Exception {
		// Set before any local date is built, so march5 is midnight in New York.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		LifeOfTwo app = (LifeOfTwo) RuntimeEnvironment.getApplication();
		// This email equals the organizer in every reply, which the assertions expect back as
		// ProfileSide.ME.
		app.getSharedPreferences("Twyxt", 0).edit().putString("userLO2Email", "me@example.com").commit();
		ChatDatabase db = ChatDatabase.newInstance(app);
		Date march5 = local(2030, Calendar.MARCH, 5);
		// The event with uri "stale" lies on March 5 but is absent from the reply, so a count of
		// one for that day shows that it was dropped.
		db.addCalendarEvent(new CalendarEventBuilder().withUri("stale").withSummary("Gone").withDateStart(march5)
				.withType(ICalComponentType.VEVENT).withStatus(InvitationStatus.ACCEPTED)
				.withOrganizer(ProfileSide.ME).withParticipant(EventOwner.ME).build());

		// "dinner" has attendee "1" and is timed, weekly three times, with a 15-minute alarm;
		// "trip" has attendee "0" and is all-day on DATE values from March 6 to 7.
		JSONArray data = new JSONArray()
				.put(reply("dinner", "DTSTART:20300305T183000Z\r\nDTEND:20300305T193000Z\r\nSUMMARY:Dinner\r\n"
						+ "LOCATION:Luigi's\r\nRRULE:FREQ=WEEKLY;COUNT=3\r\nBEGIN:VALARM\r\nACTION:DISPLAY\r\n"
						+ "DESCRIPTION:Reminder\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\n", "1"))
				.put(reply("trip", "DTSTART;VALUE=DATE:20300306\r\nDTEND;VALUE=DATE:20300307\r\nSUMMARY:Trip\r\n", "0"));
		new CalendarFetchTask(app, march5, false).storeEvents(data);

		// Null arguments read every stored event, and getMessagesForDate then selects one day.
		MessageCalendar stored = db.getCalendarEvents(null, null);
		Collection<CalendarEvent> day = stored.getMessagesForDate(march5, true);
		assertEquals(1, day.size());
		CalendarEvent dinner = day.iterator().next();
		assertEquals("Dinner", dinner.getSummary());
		assertEquals("Luigi's", dinner.getLocation());
		// 18:30 UTC is 13:30 in New York.
		assertEquals(Date.from(java.time.Instant.parse("2030-03-05T18:30:00Z")), dinner.getDateStartLocal());
		assertEquals(Date.from(java.time.Instant.parse("2030-03-05T19:30:00Z")), dinner.getDateEndLocal());
		assertEquals(RepeatFrequency.WEEKLY, dinner.getRecurrence());
		assertEquals(3, dinner.getRecurrenceCount());
		assertEquals("15 minutes prior", com.lo2.helpers.DateHelper.toReminderText(dinner.getTrigger()));
		// Attendee "1" is read as the partner, and the organizer email as the user.
		assertEquals(EventOwner.PARTNER, dinner.getParticipant());
		assertEquals(ProfileSide.ME, dinner.getOrganizer());

		List<String> next = new ArrayList<String>();
		// March 6 holds only the trip, because the weekly dinner next falls on March 12; the
		// trip's DATE values leave it with no end set, and attendee "0" makes the user the
		// participant.
		for (CalendarEvent event : stored.getMessagesForDate(local(2030, Calendar.MARCH, 6), true)) {
			next.add(event.getSummary());
			assertTrue(event.isEndUnset());
			assertEquals(EventOwner.ME, event.getParticipant());
		}
		assertEquals("[Trip]", next.toString());
	}
}
