/*
 * Collects the fields of a pending calendar invitation and builds a PendingCalendarMessage from
 * them. Owner cannot take an arbitrary value; it is chosen by calling setOwnerToPartner or
 * setOwnerToUs, while the status is left to the message, which fixes it as PENDING.
 */
package com.lo2.e.message.calendar;

import com.lo2.calendar.EventOwner;
import com.lo2.calendar.ICalComponentType;
import com.lo2.calendar.RepeatFrequency;
import com.lo2.message.Message2;

import java.util.Date;

public class PendingCalendarMessageBuilder {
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
     * Null until one of the two owner methods runs; the last one called wins, so setOwnerToUs
     * after setOwnerToPartner leaves US.
     */
    private EventOwner owner;
    private RepeatFrequency recurrence;

    /**
     * 0 unless setSequence is called.
     */
    private int sequence;

    private String notes;

    private Message2 baseMessage;

    public PendingCalendarMessageBuilder(Message2 baseMessage) {
        this.baseMessage = baseMessage;
    }

    /**
     * Each call builds a new message from the values held at that moment; if neither owner method
     * was called, the owner passed is null.
     */
    public PendingCalendarMessage build() {
        return new PendingCalendarMessage(baseMessage,
                                          uid,
                                          summary,
                                          description,
                                          location,
                                          organizer,
                                          url,
                                          start,
                                          end,
                                          repeat,
                                          owner,
                                          recurrence,
                                          sequence,
                                          notes);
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
     * Overwrites any owner chosen earlier with PARTNER.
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

    /**
     * Overwrites any owner chosen earlier with US.
     */
    public void setOwnerToUs() {
        this.owner = EventOwner.US;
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
