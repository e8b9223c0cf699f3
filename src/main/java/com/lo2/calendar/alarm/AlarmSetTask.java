package com.lo2.calendar.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.lo2.calendar.EventAlarmReceiver;

import java.util.Calendar;
import java.util.concurrent.Semaphore;

/**
 * Background async-task that will query the {@link AlarmSource} for alarms
 * sets for the current time and set those alarms with the {@link AlarmManager}.
 * 
 * <p>
 * The data that is delivered in each set can be populated by the provided
 * implementation.
 * </p>
 * 
 * <p>
 * This async task will back-off in case of a collision so the "caller" should
 * invoke {@link AlarmSetTask#execute(AlarmListener...)} on a timer where if it
 * gets cancelled, the caller should temporarily increase it's waiting time
 * before calling again.
 * </p>
 * 
 */
public class AlarmSetTask extends AsyncTask<AlarmListener, Void, Boolean> {

    private static final String TAG = AlarmSetTask.class.getSimpleName();

    /**
     * Static, with one permit, so all task instances in the process share it and only one
     * schedules alarms at a time.
     */
    private static final Semaphore LOCK = new Semaphore(1);

    private final Context context;

    private final AlarmSource source;

    private AlarmListener[] listeners;

    public static final AlarmSetTask create(final AlarmSource source, final Context context) {
        return new AlarmSetTask(source, context);
    }

    private AlarmSetTask(final AlarmSource source, final Context context) {
        this.source = source;
        this.context = context;
    }

    private void scheduleAlarms(final AlarmSet alarms) {
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Build and send intent to EventAlarmReceiver along with data that can
        // be used to populate the notification.
        final Intent intent = new Intent(context, EventAlarmReceiver.class);
        // PendingIntent matching ignores extras. Without FLAG_CANCEL_CURRENT, an existing intent
        // would keep its old bundle.
        intent.putExtras(alarms.toBundle());

        // Cancel any outstanding pending intent and replace it with a one-shot
        // one carrying the current alarm set.
        final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Request code 0 and the same receiver class mean each call replaces the previously
        // pending alarm, so only the latest set stays outstanding. RTC_WAKEUP wakes the device at
        // this wall-clock time.
        alarmMgr.set(android.app.AlarmManager.RTC_WAKEUP, alarms.triggerTime, alarmIntent);

        Log.i(TAG, "Alarms set");
    }

    @Override
    protected Boolean doInBackground(final AlarmListener... listeners) {

        // Listeners are stored first, so onCancelled can notify them on back-off too.
        if (listeners != null && listeners.length > 0) {
            this.listeners = listeners;
        }

        // If another thread is already waiting for the permit, this task cancels itself instead of
        // queueing behind it.
        if (!LOCK.hasQueuedThreads()) {

            Preconditions.checkNotNull(this.source);

            boolean set = false;
            boolean acquired = false;
            try {

                // Attempt to acquire a slot.
                LOCK.acquire();
                acquired = true;

                Log.i(TAG, "Permit acquired");

                // Truncates now to the whole minute. For example, 10:14:37.512 becomes
                // 10:14:00.000, so sources see a minute-aligned time.
                final Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // Get the set of alarms from the source that should be
                // triggered at the current time.
                final AlarmSet alarms = this.source.alarmsAt(calendar.getTimeInMillis());

                // A null result from the source means nothing is scheduled, and the task reports
                // false.
                if (alarms != null) {
                    scheduleAlarms(alarms);
                    set = true;
                } else {
                    Log.i(TAG, "No alarms found");
                }
            } catch (final InterruptedException exception) {
                Log.w(TAG, "Interrupted!", exception);
            } finally {
                // Release the permit so another waiter can use the resource.
                if (acquired) {
                    LOCK.release();
                }
            }
            return set;
        } else {
            Log.i(TAG, "Collision occured. Backing off.");
            // cancel(false) does not interrupt the thread. Because the task is cancelled,
            // AsyncTask calls onCancelled instead of onPostExecute, so this null is never unboxed.
            cancel(false);
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.listeners != null) {
            for (final AlarmListener listener : this.listeners) {
                listener.onCancel();
            }
        }
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        if (this.listeners != null) {
            for (final AlarmListener listener : this.listeners) {
                // result is non-null here, because null is returned only together with cancel.
                listener.onComplete(result.booleanValue());
            }
        }
    }
}
