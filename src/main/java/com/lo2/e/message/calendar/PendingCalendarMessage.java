/*
 * Calendar message for an invitation still awaiting an answer: every field comes from the caller
 * except the status, which is always PENDING.
 */
package com.lo2.e.message.calendar;

import com.lo2.calendar.EventOwner;
import com.lo2.calendar.ICalComponentType;
import com.lo2.calendar.InvitationStatus;
import com.lo2.calendar.RepeatFrequency;
import com.lo2.message.Message2;
import com.lo2.e.message.CalendarMessage;

import java.util.Date;

public class PendingCalendarMessage extends CalendarMessage {
    /**
     * Package-private, so only this package, such as PendingCalendarMessageBuilder, can call it;
     * owner is passed through unchanged and may be null.
     */
    PendingCalendarMessage(Message2 baseMessage,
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
                           RepeatFrequency recurrence,
                           int sequence,
                           String notes) {
        // InvitationStatus.PENDING fills the status slot of the CalendarMessage constructor,
        // between owner and recurrence.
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
              InvitationStatus.PENDING,
              recurrence,
              sequence,
              notes);
    }
}
