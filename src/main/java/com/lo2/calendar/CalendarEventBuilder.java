/*
 * Collects CalendarEvent fields through chained with* setters, each returning this, and creates
 * the event with the full constructor on build. Unset fields stay null, except allDay (false),
 * recurrenceCount (0) and recurrence (NEVER). The builder keeps its values after build, so it can
 * create several events. Each of those events holds the same Date objects the builder was given.
 */
package com.lo2.calendar;

import java.util.Date;

public class CalendarEventBuilder {

    private EventOwner participant = null;
    private ProfileSide organizer = null;
    private ICalComponentType type = null;
    private InvitationStatus status = null;
    private String uri = null;
    private String summary = null;
    private String description = null;
    private Date dateCreated = null;
    private Date dateStart = null;
    private Date dateEnd = null;
    private Date realStart = null;
    private boolean allDay = false;
    private String location = null;
    /**
     * Passed on as given; no range is checked.
     */
    private int recurrenceCount = 0;
    private String trigger = null;
    private String threadId = null;

    private RepeatFrequency recurrence = RepeatFrequency.NEVER;

    /**
     * When validate is true, uri, dateStart and summary are handed to Preconditions.checkNotNull first. The full
     * constructor is used, so realStart stays null unless withRealStart was called; it is not
     * copied from dateStart.
     */
    public CalendarEvent build(final boolean validate) {
        // Preconditions.checkNotNull throws NullPointerException at the first null among uri,
        // dateStart and summary, in that order; build(false) skips these checks and passes nulls
        // on.
        if (validate) {
            com.google.common.base.Preconditions.checkNotNull(uri);
            com.google.common.base.Preconditions.checkNotNull(dateStart);
            com.google.common.base.Preconditions.checkNotNull(summary);
        }
        return new CalendarEvent(uri, status, participant, organizer, type, summary, description, threadId, dateCreated, dateStart, dateEnd, realStart,
                location, recurrence, recurrenceCount, allDay, trigger);
    }

    /**
     * Validating shortcut for build(true), so a builder missing uri, dateStart or summary throws
     * here.
     */
    public CalendarEvent build() {
        return build(true);
    }

    public CalendarEventBuilder withDateCreated(final Date dateCreated) {
        this.dateCreated = dateCreated;
        return this;
    }

    /**
     * An end left null, or one at or before the epoch, makes the built event treat its end as
     * unset. That changes how the event sorts, its alarm base and its local dates.
     */
    public CalendarEventBuilder withDateEnd(final Date dateEnd) {
        this.dateEnd = dateEnd;
        return this;
    }

    public CalendarEventBuilder withDateStart(final Date dateStart) {
        this.dateStart = dateStart;
        return this;
    }

    public CalendarEventBuilder withDescription(final String description) {
        this.description = description;
        return this;
    }

    public CalendarEventBuilder withAllDay(final boolean allDay) {
        this.allDay = allDay;
        return this;
    }

    public CalendarEventBuilder withLocation(final String location) {
        this.location = location;
        return this;
    }

    public CalendarEventBuilder withOrganizer(final ProfileSide organizer) {
        this.organizer = organizer;
        return this;
    }

    public CalendarEventBuilder withParticipant(final EventOwner participant) {
        this.participant = participant;
        return this;
    }

    public CalendarEventBuilder withRealStart(final Date realStart) {
        this.realStart = realStart;
        return this;
    }

    /**
     * @param recurrence
     *            the recurrence to set
     */
    public CalendarEventBuilder withRecurrence(final RepeatFrequency recurrence) {
        // A null argument keeps the current value, so recurrence never becomes null.
        if (recurrence != null) {
            this.recurrence = recurrence;
        }
        return this;
    }

    /**
     * @param recurrenceCount
     *            the recurrenceCount to set
     */
    public CalendarEventBuilder withRecurrenceCount(final int recurrenceCount) {
        this.recurrenceCount = recurrenceCount;
        return this;
    }

    public CalendarEventBuilder withStatus(final InvitationStatus status) {
        this.status = status;
        return this;
    }

    public CalendarEventBuilder withSummary(final String summary) {
        this.summary = summary;
        return this;
    }

    public CalendarEventBuilder withThreadId(final String threadId) {
        this.threadId = threadId;
        return this;
    }

    /**
     * CalendarEvent.alarmTime converts this string to reminder text; leaving it null makes
     * alarmTime return -1.
     */
    public CalendarEventBuilder withTrigger(final String triggerTime) {
        this.trigger = triggerTime;
        return this;
    }

    public CalendarEventBuilder withType(final ICalComponentType type) {
        this.type = type;
        return this;
    }

    public CalendarEventBuilder withUri(final String uri) {
        this.uri = uri;
        return this;
    }

}
