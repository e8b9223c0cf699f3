/*
 * Collects calendar events into a multimap keyed by the local midnight of each event's start, then
 * hands it to MessageCalendar, which copies it.
 */
package com.lo2.message;

import android.util.Log;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.lo2.calendar.CalendarEvent;

import java.util.Calendar;
import java.util.Date;

public class MessageCalendarBuilder {

    private final SetMultimap<Date, CalendarEvent> pendingMessages;

    MessageCalendarBuilder() {
        pendingMessages = HashMultimap.create();
    }

    /**
     * Zeroes the time fields in the default time zone so that all events of one day share a key;
     * e.g. a 14:35 start on 3 March maps to 00:00 that day. Returns false when an equal event is
     * already stored under that day.
     */
    public boolean addMessage(CalendarEvent message) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(message.getDateStartLocal());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return pendingMessages.put(calendar.getTime(), message);
    }

    public boolean addMessages(Iterable<CalendarEvent> messages) {
        if (MessageCalendar.loggingEnabled) {
            Log.i("--Stuffing--", "Start");
        }
        boolean result = true;
        for (CalendarEvent msg : messages) {
            if (MessageCalendar.loggingEnabled) {
                Log.i("--Stuffing--", msg.toString());
            }
            // addMessage is called for every message; the result is false if any put returned
            // false. Empty input returns true.
            result = addMessage(msg) && result;
        }
        if (MessageCalendar.loggingEnabled) {
            Log.i("--Stuffing--", "" + pendingMessages.size());
        }
        return result;
    }

    public MessageCalendar build() {
        // The calendar takes its own copy, so this builder can keep adding and build again.
        return new MessageCalendar(pendingMessages);
    }
}
