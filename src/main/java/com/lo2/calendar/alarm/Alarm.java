/*
 * Pairs an epoch-millisecond trigger time with a label; the natural order uses time only, while
 * equality and hashing use both.
 */
package com.lo2.calendar.alarm;

import java.util.Date;

/**
 * Container class to hold the trigger time of an alarm and the id.
 * 
 */
public class Alarm implements Comparable<Alarm> {

    @Override
    public int compareTo(final Alarm alarm) {
        return compareByTime(alarm);
    }

    public final long time;
    public final String label;

    public Alarm(final long triggerTime, final String label) {
        this.time = triggerTime;
        this.label = label;
    }

    public int compareByTime(final Alarm other) {
        // Alarms with the same time but different labels compare as 0 yet are not equal;
        // AlarmSet.of breaks such ties by label.
        return Long.signum(time - other.time);
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        if (obj instanceof Alarm) {
            final Alarm other = (Alarm) obj;
            result = other.time == time && other.label.equals(label);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit time into an int by XORing its halves, then mixes in the label hash.
        return (int) (time ^ (time >>> 32)) * 89 + label.hashCode();
    }

    @Override
    public String toString() {
        return String.format("%s, %s", label, new Date(time));
    }
}
