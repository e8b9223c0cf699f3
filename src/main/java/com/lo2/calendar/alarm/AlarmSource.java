package com.lo2.calendar.alarm;

/**
 * Simple interface that allows an AlarmSetTask to retrieve the pertinent alarms
 * that need to be set for the given time.
 */
public interface AlarmSource {

    /**
     * Get all pertinent alarms that need to be set for the given time of day
     * (hour:minute).
     * 
     * @return null if none, {@link AlarmSet} if at least one
     */
    AlarmSet alarmsAt(final long triggerTime);
}
