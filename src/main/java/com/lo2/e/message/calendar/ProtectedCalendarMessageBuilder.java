/*
 * Builds a ProtectedCalendarMessage from fields set one by one. Owner and status have no general
 * setters: owner comes from setOwnerToPartner or setOwnerToUs, status from markAccepted or
 * markRejected, and either stays null if none of its methods is called.
 */
package com.lo2.e.message.calendar;

import com.lo2.calendar.EventOwner;
import com.lo2.calendar.ICalComponentType;
import com.lo2.calendar.InvitationStatus;
import com.lo2.calendar.RepeatFrequency;
import com.lo2.message.Message2;

import java.util.Date;

public class ProtectedCalendarMessageBuilder {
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
     * Null until markAccepted or markRejected runs; whichever is called last decides, so
     * markRejected after markAccepted gives REJECTED.
     */
    private InvitationStatus status;
    private RepeatFrequency recurrence;

    private int sequence;

    private String notes;

    private Message2 baseMessage;

    public ProtectedCalendarMessageBuilder(Message2 baseMessage) {
        this.baseMessage = baseMessage;
    }

    /**
     * Creates a new message from the current values on every call; a missing owner, status or
     * other field passes through as null, and sequence as 0.
     */
    public ProtectedCalendarMessage build() {
        return new ProtectedCalendarMessage(baseMessage, uid, summary, description, location, organizer, url, start, end, repeat, owner, status, recurrence, sequence, notes);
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

    public void setRepeat(ICalComponentType repeat) {
        this.repeat = repeat;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * Replaces any owner set before; setOwnerToUs called afterwards replaces it again.
     */
    public void setOwnerToPartner() {
        this.owner = EventOwner.PARTNER;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setOwnerToUs() {
        this.owner = EventOwner.US;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Overwrites any earlier status, including one set by markRejected.
     */
    public void markAccepted() {
        this.status = InvitationStatus.ACCEPTED;
    }

    public void markRejected() {
        this.status = InvitationStatus.REJECTED;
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
