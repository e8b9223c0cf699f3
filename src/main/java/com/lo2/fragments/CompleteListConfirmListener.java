/*
 * Confirms completing a to-do list. When the button is pressed, the list at the stored adapter
 * position is completed through the fragment; a list with no tasks only gets a short toast saying
 * it cannot be completed.
 */
package com.lo2.fragments;

import android.content.DialogInterface;
import android.widget.Toast;

import com.lo2.list.TaskList;
import com.lo2.messenger.R;

class CompleteListConfirmListener implements DialogInterface.OnClickListener {

    final int position;

    final TodoListFragment fragment;

    CompleteListConfirmListener(TodoListFragment fragment, final int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The position is looked up at press time, so it must still point at the intended list.
        TaskList list = fragment.taskAdapter.getListAt(position);
        if (list.getTotalCount() > 0) {
            fragment.completeList(list);
        } else {
            Toast.makeText(fragment.app,
                    fragment.getString(R.string.list_cannot_complete_empty), Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
