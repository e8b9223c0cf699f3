/*
 * Calendar message whose owner and status are both supplied by the caller and passed unchanged to
 * CalendarMessage. Its builder narrows those choices: owner to PARTNER or US, status to ACCEPTED
 * or REJECTED.
 */
package com.lo2.e.message.calendar;

import com.lo2.calendar.EventOwner;
import com.lo2.calendar.ICalComponentType;
import com.lo2.calendar.InvitationStatus;
import com.lo2.calendar.RepeatFrequency;
import com.lo2.message.Message2;
import com.lo2.e.message.CalendarMessage;

import java.util.Date;

public class ProtectedCalendarMessage extends CalendarMessage {
    /**
     * Protected, reachable from this package and from subclasses; the constructor itself accepts
     * any InvitationStatus, null included.
     */
    protected ProtectedCalendarMessage(Message2 baseMessage,
                                       String uid,
                                       String summary,
                                       String description,
                                       String location,
                                       String organizer,
                                       String url,
                                       Date start,
                                       Date end,
                                       ICalComponentType repeat,
                                       EventOwner owner,
                                       InvitationStatus status,
                                       RepeatFrequency recurrence,
                                       int sequence,
                                       String notes) {
        // All fifteen arguments go to CalendarMessage in the order they arrive.
        super(baseMessage,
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
              status,
              recurrence,
              sequence,
              notes);
    }
}
