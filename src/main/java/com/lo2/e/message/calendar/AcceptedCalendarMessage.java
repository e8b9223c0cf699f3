/*
 * Calendar message whose owner is always ME and whose status is always ACCEPTED, whatever the
 * builder held.
 */
package com.lo2.e.message.calendar;

import com.lo2.calendar.EventOwner;
import com.lo2.calendar.ICalComponentType;
import com.lo2.calendar.InvitationStatus;
import com.lo2.calendar.RepeatFrequency;
import com.lo2.message.Message2;
import com.lo2.e.message.CalendarMessage;

import java.util.Date;

public class AcceptedCalendarMessage extends CalendarMessage {
    /**
     * Package-private, so only this package, for example AcceptedCalendarMessageBuilder, creates
     * it; the caller supplies every field except owner and status.
     */
    AcceptedCalendarMessage(Message2 baseMessage, String uid, String summary, String description, String location, String organizer, String url, Date start, Date end, ICalComponentType repeat, RepeatFrequency recurrence, int sequence, String notes) {
        super(baseMessage, uid, summary, description, location, organizer, url, start, end, repeat, EventOwner.ME, InvitationStatus.ACCEPTED, recurrence, sequence, notes);
    }
}
