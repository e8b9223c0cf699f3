/*
 * Focus listener for the activity's two text boxes. For the add-task box, a completed or fully
 * done list disables the box. Otherwise, losing focus with non-blank text adds a task, clears the
 * box, and returns focus 400 ms later so another task can be typed. For the list-name box, losing
 * focus checks the new name, switches back to the label, and sends an edit-list request only if
 * the name changed.
 */
package com.lo2.list;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lo2.messenger.R;
import com.lo2.e.message.TodoAction;
import com.lo2.network.TaskRequest;

class TaskFocusChangeListener implements View.OnFocusChangeListener
{
	final TodoTaskActivity activity;
	TaskFocusChangeListener(TodoTaskActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.equals(activity.addTaskEdit)) {
			// The box stays disabled and unfocusable from here on; this listener never re-enables
			// it.
			if (activity.currentList.getStatus() == TaskStatus.COMPLETED || activity.currentList.allTasksDone()) {
				v.setEnabled(false);
				v.setFocusable(false);
				return;
			} else if (!hasFocus) {
				String newTaskName = ((EditText) v).getText().toString();
				if (!newTaskName.trim().equals("")) {
					activity.addTask(newTaskName);

					((EditText) v).setText("");
					// The Handler is bound to the calling thread's looper, so the focus request
					// runs on the same thread after the delay.
					new Handler().postDelayed(new RequestFocusRunnable(this, v), 400);
				}
			}
		} else if (v.equals(activity.listNameEdit) && !hasFocus) {
			// edit text list view has lost focus.
			activity.previousName = activity.listNameText.getText().toString(); // save previous name
			String updatedName = activity.listNameEdit.getText().toString();    // current updated name
			if (updatedName.trim().equals("")) {
				Toast.makeText(activity, activity.getString(R.string.task_enter_list_name), Toast.LENGTH_SHORT).show();
				// Focus is forced back, and the label stays hidden, until a non-blank name is
				// entered.
				activity.listNameEdit.requestFocus();
			} else {
				activity.listNameText.setVisibility(View.VISIBLE);
				activity.listNameEdit.setVisibility(View.GONE);
				activity.hideKeyboard(v);
				// An unchanged name only switches the view back and sends no request.
				if (!updatedName.equals(activity.previousName)) {
					activity.currentList.setListName(updatedName); // update the list's listName locally
					// and with text view from the edit box
					activity.listNameText.setText(updatedName);
					// send the list update request
					TaskRequest request = new TaskRequest();
					request = request.setParamsForEditList(activity, activity.accountId, activity.currentList,
							TodoAction.NEEDS_ACTION, activity);
					request.execute();
				}
			}
		}
	}
}
