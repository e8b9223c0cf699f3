/*
 * Deferred removal: when run, it drops the adapter entry at the stored position and refreshes the
 * list, so that position must still be valid at run time.
 */
package com.lo2.fragments;

class RemoveItemRunnable implements Runnable {

    final int position;

    final TodoListFragment fragment;

    RemoveItemRunnable(TodoListFragment fragment, final int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void run() {
        fragment.taskAdapter.removeAt(position);
        fragment.taskAdapter.notifyDataSetChanged();
    }
}
