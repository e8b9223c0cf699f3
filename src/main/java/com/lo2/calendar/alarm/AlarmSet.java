package com.lo2.calendar.alarm;

import android.os.Bundle;

import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Container class that encapsulates information about a set of alarms and when
 * they should be delivered.
 * 
 */
public class AlarmSet implements Iterable<Alarm> {

    /**
     * All Bundle keys derive from the class's simple name. Renaming the class changes every key,
     * so readers must use these constants.
     */
    private static final String TAG = AlarmSet.class.getSimpleName();

    /**
     * {@link Bundle} representing all the alarms in the set, in the string
     * array, in internal sorted ascending order.
     */
    public static final String KEY_ALARM_IDS = TAG + ".ALARM_IDS";

    /**
     * {@link Bundle} representing all the alarm times, in the long array, in
     * internal sorted ascending order.
     */
    public static final String KEY_ALARM_TIMES = TAG + ".ALARM_TIMES";

    /**
     * {@link Bundle} key for the time at which this set of alarms is
     * triggered.
     */
    public static final String KEY_TIME = TAG + ".TIME";

    /**
     * Static factory for more multiline convenience.
     * 
     * @param triggerTime
     *            time at which the set of alarms should be triggered
     * @param alarms
     *            collection of alarms. Must be non-null and of non-zero size.
     * @return instance
     */
    public static final AlarmSet of(final long triggerTime, final Collection<Alarm> alarms) {
        // The collection passes through a sorted set and then an immutable list before it is stored.
        Preconditions.checkArgument(alarms != null);
        final TreeSet<Alarm> sorted = Sets.newTreeSet(new Comparator<Alarm>() {
            @Override
            public int compare(final Alarm a, final Alarm b) {
                return ComparisonChain.start().compare(a, b)
                        .compare(a.label, b.label, Ordering.natural().nullsFirst()).result();
            }
        });
        sorted.addAll(alarms);
        return new AlarmSet(triggerTime, ImmutableList.copyOf(sorted));
    }

    public final long triggerTime;

    private final ImmutableList<Alarm> alarms;

    /**
     * Private, so instances come only from of().
     */
    private AlarmSet(final long triggerTime, final ImmutableList<Alarm> alarms) {
        Preconditions.checkArgument(alarms != null);
        Preconditions.checkArgument(alarms.size() > 0);
        this.triggerTime = triggerTime;
        this.alarms = alarms;
    }

    /**
     * times and ids are parallel arrays of equal length, and index i in both belongs to the same
     * alarm. For example, two alarms give two-element arrays, and receivers must read them
     * pairwise.
     */
    public Bundle toBundle() {
        final long[] times = new long[this.alarms.size()];
        final String[] ids = new String[this.alarms.size()];

        for (int i = 0; i < this.alarms.size(); i++) {
            final Alarm alarm = this.alarms.get(i);
            times[i] = alarm.time;
            ids[i] = alarm.label;
        }
        final Bundle b = new Bundle();
        b.putLong(KEY_TIME, this.triggerTime);
        b.putLongArray(KEY_ALARM_TIMES, times);
        b.putStringArray(KEY_ALARM_IDS, ids);
        return b;
    }

    @Override
    public Iterator<Alarm> iterator() {
        // Iterates the same stored list that toBundle indexes.
        return this.alarms.iterator();
    }
}
