/*
 * Gathers the fields of a response message and creates a ResponseCalendarMessage in build. The
 * owner has a plain setter, while the status can only become ACCEPTED or REJECTED through
 * markAccepted and markRejected, and stays null if neither runs.
 */
package com.lo2.e.message.calendar;

import com.lo2.calendar.EventOwner;
import com.lo2.calendar.ICalComponentType;
import com.lo2.calendar.InvitationStatus;
import com.lo2.calendar.RepeatFrequency;
import com.lo2.message.Message2;

import java.util.Date;

public class ResponseCalendarMessageBuilder {
    private String uid;
    private String summary;
    private String description;
    private String location;
    private String organizer;
    private String url;

    private Date start;
    private Date end;

    private ICalComponentType repeat;
    private EventOwner owner;
    /**
     * Set only by the two mark methods; the later call overrides the earlier, so markAccepted then
     * markRejected yields REJECTED.
     */
    private InvitationStatus status;
    private RepeatFrequency recurrence;

    private int sequence;

    private String notes;

    private Message2 baseMessage;

    public ResponseCalendarMessageBuilder(Message2 baseMessage) {
        this.baseMessage = baseMessage;
    }

    /**
     * Returns a new message on each call from the current field values; unset fields go in as
     * null, sequence as 0.
     */
    public ResponseCalendarMessage build() {
        return new ResponseCalendarMessage(baseMessage, uid, summary, description, location, organizer, url, start, end, repeat, owner, status, recurrence, sequence, notes);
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

    /**
     * Takes any EventOwner, including null.
     */
    public void setOwner(EventOwner owner) {
        this.owner = owner;
    }

    public void setRepeat(ICalComponentType repeat) {
        this.repeat = repeat;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void markAccepted() {
        this.status = InvitationStatus.ACCEPTED;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void markRejected() {
        this.status = InvitationStatus.REJECTED;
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

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
