/*
 * Accumulates the fields of a cancelled event through void setters and turns them into a
 * CancelledCalendarMessage in build. Owner is set freely, status has no setter because the message
 * fixes it, and unset fields go through as null or 0.
 */
package com.lo2.e.message.calendar;

import com.lo2.calendar.EventOwner;
import com.lo2.calendar.ICalComponentType;
import com.lo2.calendar.RepeatFrequency;
import com.lo2.message.Message2;

import java.util.Date;

public class CancelledCalendarMessageBuilder {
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
     * Any EventOwner or null; unlike the pending and protected builders there are no fixed-owner
     * helpers.
     */
    private EventOwner owner;
    private RepeatFrequency recurrence;

    /**
     * Zero until setSequence runs.
     */
    private int sequence;

    private String notes;

    private Message2 baseMessage;

    /**
     * The base message is given once and cannot be replaced.
     */
    public CancelledCalendarMessageBuilder(Message2 baseMessage) {
        this.baseMessage = baseMessage;
    }

    /**
     * Creates a fresh message on each call from the current values; nothing is validated, so a
     * missing uid or start date passes through as null, and a setter called after build changes
     * only the next build.
     */
    public CancelledCalendarMessage build() {
        return new CancelledCalendarMessage(baseMessage,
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

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setRepeat(ICalComponentType repeat) {
        this.repeat = repeat;
    }

    public void setRecurrence(RepeatFrequency recurrence) {
        this.recurrence = recurrence;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOwner(EventOwner owner) {
        this.owner = owner;
    }

    public void setStart(Date start) {
        this.start = start;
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
