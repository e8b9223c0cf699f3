/*
 * Timeout step run on the UI thread: it reloads the task lists, then dismisses the fragment's
 * notification with the value 20.0.
 */
package com.lo2.fragments;

class TimeoutRunnable implements Runnable {

    final ElapsedTimeTask task;

    TimeoutRunnable(final ElapsedTimeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.fragment.refreshTaskLists();
        task.fragment.dismissNotification(20.0);
    }
}
