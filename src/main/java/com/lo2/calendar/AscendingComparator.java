/*
 * Orders events for ASCENDING: events whose end is unset come before all timed events, timed
 * events follow by start time, and summaries break ties.
 */
package com.lo2.calendar;

import java.util.Comparator;

final class AscendingComparator implements Comparator<CalendarEvent> {

    @Override
    public int compare(final CalendarEvent eventOne, final CalendarEvent eventTwo) {
        return compareEvents(eventOne, eventTwo);
    }

    public int compareEvents(final CalendarEvent eventOne, final CalendarEvent eventTwo) {
        if (eventOne.isEndUnset()) {
            return eventTwo.isEndUnset() && eventOne.summary != null && eventTwo.summary != null ? eventOne.summary.compareTo(eventTwo.summary) : -1;
        } else if (eventTwo.isEndUnset()) {
            return 1;
        } else {
            // Example: starts of 1,000 and 3,000 ms give a diff of -2,000, so signum yields -1 and
            // eventOne sorts first; equal starts fall to the summary, where a null summary sorts
            // first.
            final long diff = eventOne.dateStart.getTime() - eventTwo.dateStart.getTime();
            if (diff != 0) {
                return Long.signum(diff);
            }
            if (eventOne.summary == null || eventTwo.summary == null) {
                return eventOne.summary == null ? (eventTwo.summary == null ? 0 : -1) : 1;
            }
            return eventOne.summary.compareTo(eventTwo.summary);
        }
    }

}
