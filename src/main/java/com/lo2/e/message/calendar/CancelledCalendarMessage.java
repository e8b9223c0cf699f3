/*
 * Calendar message for a cancelled event: the caller chooses every field, owner included, but the
 * status is always CANCELLED. CancelledCalendarMessageBuilder maps its fields one to one onto this
 * constructor's parameters.
 */
package com.lo2.e.message.calendar;

import com.lo2.calendar.EventOwner;
import com.lo2.calendar.ICalComponentType;
import com.lo2.calendar.InvitationStatus;
import com.lo2.calendar.RepeatFrequency;
import com.lo2.message.Message2;
import com.lo2.e.message.CalendarMessage;

import java.util.Date;

public class CancelledCalendarMessage extends CalendarMessage {
    /**
     * Protected access also admits same-package code, which is how the builder reaches it; there
     * is no status parameter.
     */
    protected CancelledCalendarMessage(Message2 baseMessage,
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
        // Arguments go to CalendarMessage in its order, with InvitationStatus.CANCELLED inserted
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
              InvitationStatus.CANCELLED,
              recurrence,
              sequence,
              notes);
    }
}
