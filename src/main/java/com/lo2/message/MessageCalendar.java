/*
 * Groups calendar events by the local-midnight Date of their start and answers lookups by date or
 * by day, month and year. MessageCalendarBuilder fills a multimap and passes it to the
 * package-private constructor, which takes an immutable copy, so the calendar doesn't change after
 * construction. Day lookups rebuild the same midnight Date in the default time zone and return
 * that day's events sorted either way.
 */
package com.lo2.message;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.lo2.calendar.CalendarEvent;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class MessageCalendar implements Iterable<CalendarEvent> {
    /**
     * Package-wide switch read by MessageCalendarBuilder to log each event it adds; off by
     * default.
     */
    static boolean loggingEnabled = false;

    private final SetMultimap<Date, CalendarEvent> messagesByDate;

    public static MessageCalendarBuilder newBuilder() {
        return new MessageCalendarBuilder();
    }

    MessageCalendar(SetMultimap<Date, CalendarEvent> messagesByDate) {
        this.messagesByDate = ImmutableSetMultimap.copyOf(messagesByDate);
    }

    public Iterator<Date> getDates() {
        return messagesByDate.keySet().iterator();
    }

    public Collection<CalendarEvent> getMessagesForDate(Date date, boolean oldestToNewest) {
        // A null date throws NullPointerException; otherwise the day, 0-based month and year are
        // read in the default time zone, and the time of day is ignored.
        com.google.common.base.Preconditions.checkNotNull(date);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return getMessagesForDay(calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.YEAR),
                oldestToNewest);
    }

    /**
     * The month is 0-based as in Calendar.MONTH, and an invalid day or month throws
     * IllegalArgumentException; e.g. February (1) accepts days 1 to 29 in 2024 but only 1 to 28 in
     * 2023.
     */
    public Collection<CalendarEvent> getMessagesForDay(int dayfM, int monthfY, int year, boolean oldestToNewest) {
        // to verify valid month
        com.google.common.base.Preconditions.checkArgument(monthfY >= 0 && monthfY < 12);

        // to verify valid day
        // for feb, day range is 1-29 for leap year, and 1-28 for regular year
        if (monthfY == 1) {
            com.google.common.base.Preconditions.checkArgument(dayfM > 0 && dayfM < (year % 4 == 0 ? 30 : 29));
        }
        // for other months, day range is 1-31 for 31 days in month, and 1-30 for 30 days in month
        else if (monthfY == 0 || monthfY == 2 || monthfY == 4 ||
                monthfY == 6 || monthfY == 7 || monthfY == 9 || monthfY == 11) {
            com.google.common.base.Preconditions.checkArgument(dayfM > 0 && dayfM < 32);
        }
        else {
            com.google.common.base.Preconditions.checkArgument(dayfM > 0 && dayfM < 31);
        }

        // Sorted by the chosen CalendarEvent comparator; events it ranks as equal keep only one
        // entry.
        Collection<CalendarEvent> messages = Sets.newTreeSet(oldestToNewest ? CalendarEvent.ASCENDING : CalendarEvent.DESCENDING);

        Calendar calendar = Calendar.getInstance();
        // Setting every field down to milliseconds yields the exact midnight Date that
        // MessageCalendarBuilder used as key; leftover milliseconds from the current time would
        // miss the lookup.
        calendar.set(Calendar.DAY_OF_MONTH, dayfM);
        calendar.set(Calendar.MONTH, monthfY);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // A day with no events yields an empty collection, because the multimap returns an empty
        // set for an absent key.
        messages.addAll(messagesByDate.get(calendar.getTime()));
        return ImmutableSet.copyOf(messages);
    }

    @Override
    public Iterator<CalendarEvent> iterator() {
        return messagesByDate.values().iterator();
    }

    public int getDayCount() {
        return messagesByDate.keySet().size();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        Iterator<Date> dates = getDates();
        while (dates.hasNext()) {
            Date date = dates.next();
            builder.append(date.toString()).append("\n");
            Iterable<CalendarEvent> eventsForDay = messagesByDate.get(date);
            for (CalendarEvent event : eventsForDay) {
                builder.append(event.getDateStartLocal()).append(" - ").append(event.getSummary()).append("\n");
            }

            builder.append("--------end-of-day-------\n");
        }
        return builder.toString();
    }
}
