/*
 * Gathers every calendar field, owner and status included, through setters and creates a
 * CalendarMessageWithStatus from them in build. Nothing is checked, so any combination of owner
 * and status, null included, is passed on.
 */
package com.lo2.e.message.calendar;

import com.lo2.calendar.EventOwner;
import com.lo2.calendar.ICalComponentType;
import com.lo2.calendar.InvitationStatus;
import com.lo2.calendar.RepeatFrequency;
import com.lo2.message.Message2;

import java.util.Date;

public class CalendarMessageWithStatusBuilder {
    private String uid;
    private String summary;
    private String description;
    private String location;
    private String organizer;
    private String url;

    private Date start;
    private Date end;

    private ICalComponentType repeat;
    /**
     * Owner and status have plain setters here, so any EventOwner and InvitationStatus can be
     * given.
     */
    private EventOwner owner;
    private InvitationStatus status;
    private RepeatFrequency recurrence;

    /**
     * Defaults to 0 when setSequence is not called.
     */
    private int sequence;

    private String notes;

    private Message2 baseMessage;

    /**
     * baseMessage is set only here and becomes the first argument of every built message.
     */
    public CalendarMessageWithStatusBuilder(Message2 baseMessage) {
        this.baseMessage = baseMessage;
    }

    /**
     * Builds a new object on each call from whatever the fields hold then; the builder can be
     * reused, and a later setter call changes only later builds.
     */
    public CalendarMessageWithStatus build() {
        return new CalendarMessageWithStatus(baseMessage, uid, summary, description, location, organizer, url, start, end, repeat, owner, status, recurrence, sequence, notes);
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public void setRecurrence(RepeatFrequency recurrence) {
        this.recurrence = recurrence;
    }

    public void setOwner(EventOwner owner) {
        this.owner = owner;
    }

    public void setRepeat(ICalComponentType repeat) {
        this.repeat = repeat;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setStatus(InvitationStatus status) {
        this.status = status;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
