/*
 * Collects the fields of an accepted calendar event one setter at a time and passes them all to
 * AcceptedCalendarMessage in build. Setters return void, so calls cannot be chained, and they may
 * come in any order before build.
 */
package com.lo2.e.message.calendar;

import com.lo2.calendar.ICalComponentType;
import com.lo2.calendar.RepeatFrequency;
import com.lo2.message.Message2;

import java.util.Date;

public class AcceptedCalendarMessageBuilder {
    private String uid;
    private String summary;
    private String description;
    private String location;
    private String organizer;
    private String url;

    private Date start;
    private Date end;

    private ICalComponentType repeat;
    private RepeatFrequency recurrence;

    /**
     * Stays 0 unless setSequence is called; every object field likewise stays null until its
     * setter runs.
     */
    private int sequence;

    private String notes;

    private Message2 baseMessage;

    /**
     * The base message is fixed here and has no setter.
     */
    public AcceptedCalendarMessageBuilder(Message2 baseMessage) {
        this.baseMessage = baseMessage;
    }

    /**
     * Each call makes a new message from the current field values, so setter calls after a build
     * affect only later builds; unset fields go in as null, or 0 for sequence.
     */
    public AcceptedCalendarMessage build() {
        return new AcceptedCalendarMessage(baseMessage, uid, summary, description, location, organizer, url, start, end, repeat, recurrence, sequence, notes);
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

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
