/*
 * Holds one calendar entry's data and derives values from it: display-zone dates, an id, and the
 * alarm time for its reminder trigger. Whether the end date is unset decides much of that
 * behaviour. Such events skip display-zone conversion, get a 10:00 alarm base, and sort before
 * (ASCENDING) or after (DESCENDING) timed events in the two shared comparators, which read summary
 * and dateStart directly. Instances come from either constructor or CalendarEventBuilder. After
 * construction only dateCreated, realStart and the recurrence fields can change.
 */
package com.lo2.calendar;

import android.util.Log;

import com.lo2.helpers.DateHelper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public class CalendarEvent implements Serializable {

    private static final String TAG = CalendarEvent.class.getSimpleName();
    private final String uri;

    private final ICalComponentType type;

    /**
     * Package-private so the comparators in this package can read it without getters; summary may
     * be null and both comparators handle that.
     */
    final String summary;
    final Date dateStart;

    private final EventOwner participant;
    private final String description;
    private boolean allDay = false;

    private final Date dateEnd;
    private final String location;
    private Date dateCreated;

    private InvitationStatus status;
    private final ProfileSide organizer;
    private Date realStart;

    private String trigger;

    private String threadId;
    private int recurrenceCount = 0;

    /**
     * Defaults to NEVER; both constructors and setRecurrence skip null, so this field is never
     * null.
     */
    private RepeatFrequency recurrence = RepeatFrequency.NEVER;

    /**
     * Shared comparator instances; neither comparator class has fields, so one instance of each
     * serves every caller.
     */
    public static final Comparator<CalendarEvent> ASCENDING = new AscendingComparator();
    public static final Comparator<CalendarEvent> DESCENDING = new DescendingComparator();

    public CalendarEvent(final String uri, final InvitationStatus status, final EventOwner participant, final ProfileSide organizer,
            final ICalComponentType type, final String summary, final String description, final String threadId, final Date dateCreated, final Date dateStart,
            final Date dateEnd, final Date realStart, final String location, final RepeatFrequency recurrence, final int recurrenceCount, final boolean allDay,
            final String trigger) {

        this.uri = uri;
        this.status = status;
        this.participant = participant;
        this.organizer = organizer;
        this.type = type;
        this.summary = summary;
        this.description = description;
        this.threadId = threadId;
        this.dateCreated = dateCreated;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.realStart = realStart;
        this.location = location;
        if (recurrence != null) {
            this.recurrence = recurrence;
        }
        this.recurrenceCount = recurrenceCount;
        this.allDay = allDay;
        this.trigger = trigger;
    }

    /**
     * Shorter constructor: realStart is set to dateStart, while threadId and dateCreated stay null
     * and allDay stays false.
     */
    public CalendarEvent(final String uri, final InvitationStatus status, final EventOwner participant, ProfileSide organizer,
            final ICalComponentType type, final String summary, final String description, final Date dateStart, final Date dateEnd,
            final String location, final RepeatFrequency recurrence, final int recurrenceCount, final String trigger) {

        this.participant = participant;
        this.type = type;
        this.summary = summary;
        this.description = description;
        this.dateStart = dateStart;
        this.realStart = dateStart;
        this.dateEnd = dateEnd;
        this.uri = uri;
        this.status = status;
        this.organizer = organizer;
        this.location = location;
        if (recurrence != null) {
            this.recurrence = recurrence;
        }
        this.recurrenceCount = recurrenceCount;
        this.trigger = trigger;
    }

    /**
     * Returns the alarm moment in epoch milliseconds, or -1 when there is no trigger or no start,
     * or when the trigger's reminder text is at index 0 of reminders or absent from it. The text
     * from DateHelper.toReminderText is looked up in reminders, and its index picks the offset
     * from the start; an index above 7 leaves the start time unchanged.
     */
    public long alarmTime(final String[] reminders) {
        final String trigger = getTrigger();
        if (trigger == null) {
            return -1;
        } else {

            final Calendar calendar = Calendar.getInstance();

            final Date dateStart = getDateStartLocal();
            if (dateStart == null) {
                return -1;
            }
            calendar.setTime(dateStart);
            // Example: an event starting at 14:00 with an unset end gets a base of 10:00:00 that
            // day; if its trigger matches reminders[2], the result is 09:45. Milliseconds are not
            // reset here.
            if (isEndUnset()) {
                // Alarm starts at 10am same day

                calendar.set(Calendar.HOUR_OF_DAY, 10);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            }

            final String toReminderText = DateHelper.toReminderText(trigger);
            int reminderIdx = -1;
            // The first match wins, so duplicate entries in reminders resolve to the lowest index.
            for (int i = 0; i < reminders.length; i++) {
                if (reminders[i].equals(toReminderText)) {
                    reminderIdx = i;
                    break;
                }
            }
            switch (reminderIdx) {
            case -1:
            case 0:
                // No trigger
                return -1;
            case 1:
                // 5 mins before
                calendar.add(Calendar.MINUTE, -5);
                break;
            case 2:
                // 15 mins before
                calendar.add(Calendar.MINUTE, -15);
                break;
            case 3:
                // 30 mins before
                calendar.add(Calendar.MINUTE, -30);
                break;
            case 4:
                // 1 hour before
                calendar.add(Calendar.HOUR_OF_DAY, -1);
                break;
            case 5:
                // 1 day before
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case 6:
                // 1 week before
                calendar.add(Calendar.WEEK_OF_MONTH, -1);
                break;
            case 7:
                // 1 month before
                calendar.add(Calendar.MONTH, -1);
                break;
            }
            Log.d(TAG, "Alarm time :" + new Date(calendar.getTimeInMillis()) + " - " + getSummary());
            return calendar.getTimeInMillis();
        }

    }

    public Date getDateCreated() {
        return DateHelper.toDisplayZone(dateCreated);
    }

    /**
     * Both end getters return null whenever isEndUnset is true, even if a non-positive Date is
     * stored.
     */
    public Date getDateEndLocal() {
        return isEndUnset() ? null : DateHelper.toDisplayZone(dateEnd);
    }

    public Date getDateEnd() {
        return isEndUnset() ? null : dateEnd;
    }

    /**
     * Events with an unset end return the raw start without display-zone conversion; timed events
     * are converted by DateHelper.toDisplayZone.
     */
    public Date getDateStartLocal() {
        return isEndUnset() ? dateStart : DateHelper.toDisplayZone(dateStart);
    }

    public Date getDateStart() {
        return dateStart;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public ProfileSide getOrganizer() {
        return organizer;
    }

    public EventOwner getParticipant() {
        return participant;
    }

    /**
     * Same rule as getDateStartLocal, applied to realStart, which the shorter constructor sets
     * equal to dateStart.
     */
    public Date getRealStartLocal() {
        return isEndUnset() ? realStart : DateHelper.toDisplayZone(realStart);
    }

    public Date getRealStart() {
        return realStart;
    }

    /**
     * @return the repeat
     */
    public RepeatFrequency getRecurrence() {
        return recurrence;
    }

    /**
     * @return the recurrenceCount
     */
    public int getRecurrenceCount() {
        return recurrenceCount;
    }

    public InvitationStatus getStatus() {
        return status;
    }

    public String getSummary() {
        return summary;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getTrigger() {
        return trigger;
    }

    public ICalComponentType getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    /**
     * A null end, or one at or before the epoch (getTime() <= 0), counts as unset; this check
     * drives the comparators, the 10:00 alarm base and the local-date getters.
     */
    public boolean isEndUnset() {
        return dateEnd == null || dateEnd.getTime() <= 0;
    }

    public boolean isAllDay() {
        return this.allDay;
    }

    /**
     * Return the unique event ID. Uri + start date (in blocks of 100,000 ms).
     */
    public String getId() {
        // The long division happens before Math.floor. For example, starts of 1,250,000 ms and
        // 1,299,999 ms both append 12 and yield the same id. A null start appends nothing, leaving
        // just the uri.
        return getUri()
                + (getDateStart() == null ? "" : (long) Math.floor(getDateStart().getTime() / 100000));
    }

    /**
     * Writes each field except allDay, plus the derived id, to the debug log under TAG, one line
     * each.
     */
    public void logDetails() {
        Log.d(TAG, "Event details:");
        Log.d(TAG, "this.participant: " + participant);
        Log.d(TAG, "this.type: " + type);
        Log.d(TAG, "this.summary: " + summary);
        Log.d(TAG, "this.description: " + description);
        Log.d(TAG, "this.realStart: " + realStart);
        Log.d(TAG, "this.dateStart: " + dateStart);
        Log.d(TAG, "this.dateEnd: " + dateEnd);
        Log.d(TAG, "this.uri: " + uri);
        Log.d(TAG, "this.ID: " + getId());
        Log.d(TAG, "this.status: " + status);
        Log.d(TAG, "this.organizer: " + organizer);
        Log.d(TAG, "this.location: " + location);
        Log.d(TAG, "this.trigger: " + trigger);
        Log.d(TAG, "this.threadID: " + threadId);
        Log.d(TAG, "this.dateCreated: " + dateCreated);
        Log.d(TAG, "this.recurrence: " + recurrence);
        Log.d(TAG, "this.recurrenceCount: " + recurrenceCount);

    }

    public void setDateCreated(final Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setRealStart(final Date realStart) {
        this.realStart = realStart;
    }

    /**
     * @param repeat
     *            the repeat to set
     */
    public void setRecurrence(final RepeatFrequency repeat) {
        // A null argument is ignored, so the NEVER default or the last non-null value is kept.
        if (repeat != null) {
            this.recurrence = repeat;
        }
    }

    /**
     * @param recurrenceCount
     *            the recurrenceCount to set
     */
    public void setRecurrenceCount(final int recurrenceCount) {
        this.recurrenceCount = recurrenceCount;
    }

    @Override
    public String toString() {
        // Only summary, start and recurrence appear here; logDetails covers the rest.
        String str = "\t\nsummary: " + summary + "\t\ndateStart: " + dateStart + "\t\nrecurrence: " + recurrence;
        return "\n\nEvent: " + str;
    }

}
