package com.lo2.helpers;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.lo2.calendar.CalendarEvent;
import com.lo2.calendar.CalendarEventBuilder;
import com.lo2.calendar.EventOwner;
import com.lo2.calendar.ICalComponentType;
import com.lo2.calendar.InvitationStatus;
import com.lo2.calendar.ProfileSide;
import com.lo2.calendar.RepeatFrequency;
import com.lo2.pubnub.PubnubService;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.RRule;

/**
 * Date and time utilities: the server-corrected clock, day and month steps, formats, and the
 * reminder texts and their iCal TRIGGER durations.
 */
public final class DateHelper {

    private static final String TAG = DateHelper.class.getSimpleName();

    /**
     * Intent extra key under which a CalendarEvent travels between the calendar screens.
     */
    public static final String EVENT_ACTION = "com.lo2.calendar.EVENT";

    /**
     * Reminder ids (the entries of R.array.calendar_reminder_options_id) and their iCal TRIGGER
     * durations, in the order CalendarEvent.alarmTime indexes them (0 = no reminder).
     */
    private static final String[] REMINDER_IDS = { "None", "5 minutes prior", "15 minutes prior",
            "30 minutes prior", "1 hour prior", "1 day prior", "1 week prior", "1 month prior" };
    private static final String[] REMINDER_TRIGGERS = { null, "-PT5M", "-PT15M", "-PT30M", "-PT1H",
            "-P1D", "-P1W", "-P30D" };
    private static final String[] REMINDER_LABELS = { "Now", "In 5 minutes", "In 15 minutes",
            "In 30 minutes", "In 1 hour", "Tomorrow", "In 1 week", "In 1 month" };

    private DateHelper() {
    }

    /**
     * Current time in PubNub time-token units (100 ns), corrected by the offset to the PubNub
     * server clock that PubnubService measures.
     */
    public static long getCorrectedTime() {
        return System.currentTimeMillis() * 10000 + PubnubService.serverTimeOffset;
    }

    /**
     * Current server-corrected time in milliseconds.
     */
    public static long getServerTime() {
        return getCorrectedTime() / 10000;
    }

    public static long getEpochSeconds() {
        return getServerTime() / 1000;
    }

    public static String getEpochSecondsText() {
        return String.valueOf(getEpochSeconds());
    }

    /**
     * Dates parsed from the server's UTC text ("yyyyMMdd'T'kkmmss'Z'" read in the local zone)
     * carry the UTC wall-clock fields; this shifts such a date to the real instant, so its local
     * fields are the ones to display. Null stays null.
     */
    public static Date toDisplayZone(Date date) {
        if (date == null) {
            return null;
        }
        return new Date(toDisplayZone(date.getTime()));
    }

    public static long toDisplayZone(long millis) {
        return millis + TimeZone.getDefault().getOffset(millis);
    }

    /**
     * The inverse of toDisplayZone: a local date whose fields, formatted in the local zone, read
     * as UTC.
     */
    public static Date fromDisplayZone(Date date) {
        if (date == null) {
            return null;
        }
        long millis = date.getTime();
        return new Date(millis - TimeZone.getDefault().getOffset(millis));
    }

    public static boolean isSameDay(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }

    /**
     * True for any date on a later day than today.
     */
    public static boolean isAfterToday(Date date) {
        return !date.before(nextDay(startOfDay(new Date())));
    }

    public static Date startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date startOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startOfDay(date));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    public static Date getFirstDayOfMonth(Date date) {
        return startOfMonth(date);
    }

    public static Date nextDay(Date date) {
        return addDays(date, 1);
    }

    public static Date previousDay(Date date) {
        return addDays(date, -1);
    }

    private static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /**
     * Moves the given calendar itself one month on.
     */
    public static void incrementMonth(Calendar month) {
        month.add(Calendar.MONTH, 1);
    }

    public static void decrementMonth(Calendar month) {
        month.add(Calendar.MONTH, -1);
    }

    /**
     * A copy one month later; the given calendar is left as it is.
     */
    public static Calendar nextMonth(Calendar month) {
        Calendar next = (Calendar) month.clone();
        next.add(Calendar.MONTH, 1);
        return next;
    }

    public static Calendar previousMonth(Calendar month) {
        Calendar previous = (Calendar) month.clone();
        previous.add(Calendar.MONTH, -1);
        return previous;
    }

    /**
     * Whole years from the first date to the second, e.g. an age.
     */
    public static int yearsBetween(Date from, Date to) {
        Calendar start = Calendar.getInstance();
        start.setTime(from);
        Calendar end = Calendar.getInstance();
        end.setTime(to);
        int years = end.get(Calendar.YEAR) - start.get(Calendar.YEAR);
        if (end.get(Calendar.MONTH) < start.get(Calendar.MONTH)
                || (end.get(Calendar.MONTH) == start.get(Calendar.MONTH)
                && end.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH))) {
            years--;
        }
        return years;
    }

    /**
     * "yyyyMMdd", the profile's date format, e.g. 14 Feb 2014 gives "20140214".
     */
    public static String toDateKey(Date date) {
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }

    /**
     * Relative text such as "5 minutes ago" for a message time stamp in time-token units.
     */
    public static String formatRelativeTime(long timestamp, Context context) {
        long millis = timestamp / 10000;
        return DateUtils.getRelativeTimeSpanString(millis, Math.max(millis, getServerTime()),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Reminder id (e.g. "15 minutes prior") to its iCal TRIGGER duration ("-PT15M"); null for
     * "None" or an unknown id.
     */
    public static String toIcalTrigger(String reminderId) {
        for (int i = 0; i < REMINDER_IDS.length; i++) {
            if (REMINDER_IDS[i].equals(reminderId)) {
                return REMINDER_TRIGGERS[i];
            }
        }
        return null;
    }

    /**
     * iCal TRIGGER duration to its reminder id; "None" for no trigger. An unknown trigger is
     * returned as it is.
     */
    public static String toReminderText(String trigger) {
        if (trigger == null || trigger.length() == 0) {
            return REMINDER_IDS[0];
        }
        for (int i = 1; i < REMINDER_TRIGGERS.length; i++) {
            if (REMINDER_TRIGGERS[i].equals(trigger)) {
                return REMINDER_IDS[i];
            }
        }
        return trigger;
    }

    /**
     * What a reminder says about its event, e.g. "In 15 minutes" for "-PT15M".
     */
    public static String toRelativeLabel(String trigger) {
        String reminderId = toReminderText(trigger);
        for (int i = 0; i < REMINDER_IDS.length; i++) {
            if (REMINDER_IDS[i].equals(reminderId)) {
                return REMINDER_LABELS[i];
            }
        }
        return REMINDER_LABELS[0];
    }

    /**
     * Reads the VEVENT of the server's iCal text (summary, description, location, RRULE, VALARM
     * trigger); uri, status, sides and dates come from the arguments.
     */
    public static CalendarEvent parseICalEvent(String ical, ProfileSide organizer, String uri,
            InvitationStatus status, Date start, Date realStart, Date end, EventOwner participant) {
        CalendarEventBuilder builder = new CalendarEventBuilder().withUri(uri).withStatus(status)
                .withOrganizer(organizer).withParticipant(participant)
                .withType(ICalComponentType.VEVENT).withDateStart(start).withRealStart(realStart)
                .withDateEnd(end).withDateCreated(new Date(getServerTime()));
        try {
            net.fortuna.ical4j.model.Calendar calendar = new CalendarBuilder().build(new StringReader(ical));
            VEvent event = (VEvent) calendar.getComponent(Component.VEVENT);
            if (event != null) {
                builder.withSummary(valueOf(event.getProperty(Property.SUMMARY)))
                        .withDescription(valueOf(event.getProperty(Property.DESCRIPTION)))
                        .withLocation(valueOf(event.getProperty(Property.LOCATION)));
                RRule rule = (RRule) event.getProperty(Property.RRULE);
                if (rule != null) {
                    builder.withRecurrence(RepeatFrequency.valueOf(rule.getRecur().getFrequency()));
                    builder.withRecurrenceCount(Math.max(rule.getRecur().getCount(), 0));
                }
                if (!event.getAlarms().isEmpty()) {
                    VAlarm alarm = (VAlarm) event.getAlarms().get(0);
                    if (alarm.getTrigger() != null) {
                        builder.withTrigger(alarm.getTrigger().getValue());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse the event's iCal text.", e);
        }
        return builder.build(false);
    }

    private static String valueOf(Property property) {
        return property == null ? null : property.getValue();
    }
}
