package com.lo2.fragments;

import java.util.TimerTask;

class ElapsedTimeTask extends TimerTask {

    long elapsedMillis = 0;

    final TodoListFragment fragment;

    ElapsedTimeTask(TodoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Assumes the timer fires once per second, so after 20 runs the count reaches 20000.
        elapsedMillis += 1000;

        // Give up once 20 seconds have passed.
        if (elapsedMillis >= 20000.0) {
            // Run the timeout handling on the UI thread.
            fragment.getActivity().runOnUiThread(new TimeoutRunnable(this));
            // Cancelling stops later runs, so the timeout is posted only once.
            this.cancel();
        }
    }
}
