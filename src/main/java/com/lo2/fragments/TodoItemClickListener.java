/*
 * Opens the task screen for a tapped list. It first clears that list's selected flag and posts a
 * redraw to the UI thread, then passes the tapped index as list_param.
 */
package com.lo2.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.lo2.list.TodoTaskActivity;

class TodoItemClickListener implements AdapterView.OnItemClickListener {
    final TodoListFragment fragment;

    TodoItemClickListener(TodoListFragment fragment2) {
        fragment = fragment2;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int index, long id) {
        fragment.tasks.get(index).setSelected(false);
        fragment.refreshView();

        fragment.startActivity(new Intent(fragment.app, TodoTaskActivity.class).putExtra("list_param",
                index));
    }

}
