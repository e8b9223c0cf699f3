/*
 * A Runnable form of notifyDataSetChanged. The fragment's adapter is read when the runnable runs,
 * not when it is built.
 */
package com.lo2.fragments;

class NotifyDataSetChangedRunnable implements Runnable {

    final TodoListFragment fragment;

    NotifyDataSetChangedRunnable(TodoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.taskAdapter.notifyDataSetChanged();
    }
}
