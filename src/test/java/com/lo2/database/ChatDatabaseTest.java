/*
 * Robolectric test that stores two chat messages and one calendar event in a ChatDatabase and
 * reads them back. It checks that the thread lists messages oldest-first whatever the insertion
 * order, that the DELIVERED status survives the round trip, that the event is found under its
 * local start date, and that its reminder trigger becomes an alarm.
 */
package com.lo2.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.lo2.calendar.CalendarEvent;
import com.lo2.calendar.CalendarEventBuilder;
import com.lo2.calendar.EventOwner;
import com.lo2.calendar.ICalComponentType;
import com.lo2.calendar.InvitationStatus;
import com.lo2.calendar.ProfileSide;
import com.lo2.calendar.alarm.AlarmSet;
import com.lo2.e.message.ChatMessage;
import com.lo2.helpers.DateHelper;
import com.lo2.helpers.MessageCodec;
import com.lo2.message.Message2;
import com.lo2.message.MessageStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {

	/**
	 * Builds a text message as JSON, overwrites sendTime with the given value as a string, then
	 * parses it with DELIVERED status, so callers control each message's timestamp.
	 */
	private static ChatMessage chat(Context context, String text, long sendTime) throws Exception {
		JSONObject json = new JSONObject(MessageCodec.buildTextChatMessage(text, "user-1"));
		json.put("sendTime", String.valueOf(sendTime));
		return MessageCodec.parseChatMessage(context, json.toString(), MessageStatus.DELIVERED);
	}

	@Test
	public void storesTwoMessagesAndAnEventAndReadsThemBackInOrder() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ChatDatabase db = ChatDatabase.newInstance(context);
		long now = DateHelper.getCorrectedTime();
		db.addMessage(chat(context, "second", now));
		// Inserted after "second" but 10000000 ms (about 2.8 hours) earlier, so the expected
		// "[first, second]" shows the thread is ordered by send time rather than insertion order.
		db.addMessage(chat(context, "first", now - 10000000L));

		List<String> texts = new ArrayList<String>();
		for (Message2 message : db.getRecentThread(0)) {
			texts.add(((ChatMessage) message).getText().toString());
			assertEquals(MessageStatus.DELIVERED, message.getStatus());
		}
		assertEquals("[first, second]", texts.toString());

		// The event starts three hours from now and lasts one hour.
		Date start = new Date(System.currentTimeMillis() + 3 * 3600000L);
		CalendarEvent event = new CalendarEventBuilder().withUri("event-1").withSummary("Dinner")
				.withDateStart(start).withDateEnd(new Date(start.getTime() + 3600000L))
				.withType(ICalComponentType.VEVENT).withStatus(InvitationStatus.ACCEPTED)
				.withOrganizer(ProfileSide.ME).withParticipant(EventOwner.ME)
				.withTrigger(DateHelper.toIcalTrigger("15 minutes prior")).build();
		db.addCalendarEvent(event);

		List<String> summaries = new ArrayList<String>();
		for (CalendarEvent stored : db.getCalendarEvents(null, null).getMessagesForDate(event.getDateStartLocal(), true)) {
			summaries.add(stored.getSummary());
		}
		assertEquals("[Dinner]", summaries.toString());

		// The reminder is stored as an alarm 15 minutes before the start.
		AlarmSet alarms = db.alarmsAt(0L);
		assertNotNull(alarms);
		// Only the first alarm in the set is compared, and 15 * 60000 is 900000 ms subtracted from
		// the local start time.
		assertEquals(event.getDateStartLocal().getTime() - 15 * 60000L, alarms.iterator().next().time);
	}
}
