/*
 * Key listener on a row's edit box that finishes a rename when Enter is pressed. A blank name
 * shows a toast and keeps focus. Otherwise the title changes locally, the row leaves edit mode and
 * the keyboard hides. An edit request, with the adapter as its listener, is sent only when the
 * name really differs. The adapter keeps editingTask and originalName so its onTaskActionFailed
 * can put the old title back.
 */
package com.lo2.list;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lo2.base.LifeOfTwo;
import com.lo2.e.message.TodoAction;
import com.lo2.network.TaskRequest;

class RenameKeyListener implements View.OnKeyListener
{
	final TaskListAdapter2 adapter;

	RenameKeyListener(TaskListAdapter2 adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event != null) && (v instanceof EditText)) {
			// -1 means no row is being edited. Returning false lets the key go on to normal
			// handling.
			if(adapter.editingPosition == -1)
				return false;
			Task taskToRename = adapter.getTask(adapter.editingPosition);
			// Saved before the title changes, so the equality check below and a later rollback
			// both see the old name.
			adapter.originalName = taskToRename.getTitle();
			String newName = ((EditText) v).getText().toString();
			if (newName.trim().equals("")) {
				Toast.makeText(adapter.context, "Enter the name of the task.", Toast.LENGTH_SHORT).show();
				v.requestFocus();
			} else {
				taskToRename.setTitle(newName);
				adapter.editingTask = taskToRename;
				adapter.setEditingPosition(-1); // no editing row
				adapter.notifyDataSetChanged();
				adapter.hideKeyboard(v);
				// The comparison is exact, so a change in letter case or trailing spaces still
				// sends a request.
				if(newName.equals(adapter.originalName))
				{
					return true;
				}
				// getString returns null here when no email was ever stored under that key.
				String userEmail = ((LifeOfTwo)adapter.context.getApplicationContext()).getSharedPreferences("Twyxt", Application.MODE_PRIVATE).getString("userLO2Email", null);
				new TaskRequest().setParamsForEditTask(adapter.context, taskToRename.getStatus(), taskToRename.getUri(),
						newName, taskToRename.getTimestamp(), userEmail, adapter.taskList, TodoAction.RENAME, adapter).execute();
			}
			// Enter is consumed whether or not the name was accepted.
			return true;
		}
		return false;
	}
}
