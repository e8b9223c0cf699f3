package com.lo2.calendar.alarm;

/**
 * Simple listener interface that can be passed into an
 * {@link AlarmSetTask} so that an activity can inform the user about the
 * progress of their request.
 */
public interface AlarmListener {

    /**
     * Called from AlarmSetTask.onCancelled on the main thread, but only for listeners the task has
     * already stored.
     */
    void onCancel();

    /**
     * success is false when the source returned no alarms or the wait for the permit was
     * interrupted.
     */
    void onComplete(boolean success);
}
