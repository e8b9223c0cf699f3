/*
 * Reverses the ascending ordering for DESCENDING. Timed events come first, with later starts
 * ahead. Equal starts order summaries in reverse, with a null summary last. Events whose end is
 * unset come after all timed ones.
 */
package com.lo2.calendar;

import java.util.Comparator;

final class DescendingComparator implements Comparator<CalendarEvent> {

    @Override
    public int compare(final CalendarEvent eventOne, final CalendarEvent eventTwo) {
        return compareEvents(eventOne, eventTwo);
    }

    public int compareEvents(final CalendarEvent eventOne, final CalendarEvent eventTwo) {
        if (eventOne.isEndUnset()) {
            return eventTwo.isEndUnset() && eventOne.summary != null && eventTwo.summary != null ? eventTwo.summary.compareTo(eventOne.summary) : 1;
        } else if (eventTwo.isEndUnset()) {
            return -1;
        } else {
            // Example: starts of 3,000 and 1,000 ms give a diff of -2,000, so eventOne, the later
            // one, sorts first.
            final long diff = eventTwo.dateStart.getTime() - eventOne.dateStart.getTime();
            if (diff != 0) {
                return Long.signum(diff);
            }
            if (eventOne.summary == null || eventTwo.summary == null) {
                return eventTwo.summary == null ? (eventOne.summary == null ? 0 : -1) : 1;
            }
            return eventTwo.summary.compareTo(eventOne.summary);
        }
    }

}
