/*
 * Stores a calendar event's iCal fields alongside the data of a base message, and reports itself
 * as a calendar message. All fields are final and are set once, in the protected constructor, so
 * an instance never changes after it is built.
 */
package com.lo2.e.message;

import com.lo2.calendar.EventOwner;
import com.lo2.calendar.ICalComponentType;
import com.lo2.calendar.InvitationStatus;
import com.lo2.calendar.RepeatFrequency;
import com.lo2.message.Message2;
import com.lo2.message.MessageType;

import java.util.Date;

/**
 * A calendar event carried by a message, layered on a base message. The subclasses in the calendar
 * package fix the owner or the invitation status; every argument is stored as given.
 */
public abstract class CalendarMessage extends Message2 {
    /**
     * The fields have no getters here; they are only written by the constructor.
     */
    private final String uid;
    private final String summary;
    private final String description;
    private final String location;
    private final String organizer;
    private final String url;
    private final Date start;
    private final Date end;
    /**
     * This is typed as an iCal component type, while the repeat frequency is held separately in
     * recurrence.
     */
    private final ICalComponentType repeat;
    private final EventOwner owner;
    private final InvitationStatus status;
    private final RepeatFrequency recurrence;
    private final int sequence;
    private final String notes;

    /**
     * The base message goes to Message2's constructor before any field is set. No argument is
     * checked, so a null date, enum or string stays null.
     */
    protected CalendarMessage(Message2 baseMessage, String uid, String summary, String description, String location, String organizer, String url, Date start, Date end, ICalComponentType repeat, EventOwner owner, InvitationStatus status, RepeatFrequency recurrence, int sequence, String notes) {
        super(baseMessage);
        this.uid = uid;
        this.summary = summary;
        this.description = description;
        this.location = location;
        this.organizer = organizer;
        this.url = url;
        this.start = start;
        this.end = end;
        this.repeat = repeat;
        this.owner = owner;
        this.status = status;
        this.recurrence = recurrence;
        this.sequence = sequence;
        this.notes = notes;
    }

    /**
     * The type is fixed at CALENDAR here, whatever owner or status the instance carries.
     */
    @Override
    public MessageType getType() {
        return MessageType.CALENDAR;
    }
}
