/*
 * List adapter that shows a TaskList's tasks as swipeable rows, sorted by Task's natural order on
 * construction and on each notifyDataSetChanged. At most one row is in edit mode, tracked by
 * editingPosition. That row shows an edit box wired to RenameKeyListener, and onTaskActionFailed
 * restores the old title when a rename fails. Other rows show the title with a checkbox, struck
 * through when the task or the whole list is completed. Cancelled tasks get a blank view.
 */
package com.lo2.list;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo2.messenger.R;
import com.lo2.e.message.TodoAction;
import com.lo2.network.Listener;
import com.veltazo.ui.SwipeSetup;
import com.veltazo.ui.SwipeableHiddenView;

import java.util.Collections;
import java.util.List;

public class TaskListAdapter2 extends BaseAdapter implements Listener
{
	Context context;
	/**
	 * Taken from taskList.getTasks() at construction; sorting and removal act on this reference.
	 */
	private List<Task> tasks;
	TaskList taskList;
	/**
	 * -1 means no row is in edit mode. Other values are indexes into the sorted tasks.
	 */
	int editingPosition = -1;
	private RenameKeyListener keyListener = new RenameKeyListener(this);
	/**
	 * Set by RenameKeyListener to the task just renamed. originalName holds that task's previous
	 * title for rollback.
	 */
	Task editingTask;
	String originalName;
	private SwipeSetup hiddenViewSetup;

	private static final String TAG = TaskListAdapter2.class.getSimpleName();

	@Override
	public void onTaskUpdated(Task updatedTask) {}

	@Override
	public void onTaskDeleted(String id) {}

	@Override
	public void onTaskActionSuccess(String id, TodoAction action) {}

	/**
	 * Only a failed RENAME whose id equals the renamed task's uri is rolled back; every other
	 * action or id is ignored.
	 */
	@Override
	public void onTaskActionFailed(String id, TodoAction action) {
		if(action == TodoAction.RENAME && editingTask != null)
		{
			if(id.equals(editingTask.getUri()))
			{
				editingTask.setTitle(originalName);
				notifyDataSetChanged();
			}
		}
	}

	public TaskListAdapter2(Context context, TaskList taskList, SwipeSetup hiddenViewSetup)
	{
		this.context = context;
		tasks = taskList.getTasks();
		this.taskList = taskList;
		this.hiddenViewSetup = hiddenViewSetup;
		// Sorting here makes position 0 the first task in Task's order before any row is drawn.
		Collections.sort(tasks);
	}
	
	@Override
	public int getCount() {
		return tasks.size();
	}

	public Task getTask(int index)
	{
		return tasks.get(index);
	}
	public void removeTask(int index)
	{
		tasks.remove(index);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return getTask(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		TaskRowViewHolder holder;
		// convertView is a recycled row. Its tagged holder saves repeated findViewById calls.
		if(row == null) // this row has to be created
		{
			holder = new TaskRowViewHolder();
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SwipeableHiddenView swipeableHiddenView = (SwipeableHiddenView) inflater.inflate(R.layout.todo_task_row, parent, false);
			swipeableHiddenView.setHiddenViewSetup(hiddenViewSetup);
			row = swipeableHiddenView;
			holder.titleView = (TextView)row.findViewById(R.id.todo_task_row_name);
			holder.editView = (EditText)row.findViewById(R.id.todo_task_row_name_edit);
			holder.checkBox = (ImageView)row.findViewById(R.id.todo_task_row_checkbox);

			row.setTag(holder);
		}
		else
		{
			holder = (TaskRowViewHolder)row.getTag();
			// A recycled view without a holder, such as the plain View used for cancelled rows, is
			// rebuilt from scratch.
			if(holder == null)
			{
				// null row, has to be created
				return getView(position, null, parent);
			}
		}

		Log.d(TAG, "editableRow: " + editingPosition);
		if (position == editingPosition) {
			holder.editView.setOnKeyListener(keyListener);
			// The visibility check makes the switch to edit mode, setText and the keyboard happen
			// once, so later redraws do not reset what the user has typed.
			if (holder.titleView.getVisibility() == View.VISIBLE) {
				holder.titleView.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.GONE);
				holder.editView.setVisibility(View.VISIBLE);
				String currentName = getTask(position).getTitle();
				holder.editView.setText(currentName);
				holder.editView.requestFocus();
				// Puts the cursor at the end; a 4-letter name places it at index 4.
				holder.editView.setSelection(currentName.length());
				showKeyboard(holder.editView);
			}
		} else {
			if (getTask(position).getStatus() == TaskStatus.CANCELLED) {
				// cancelled tasks get an empty row
				row = new View(context);
			} else {
				holder.titleView.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.editView.setVisibility(View.GONE);
				holder.titleView.setText(getTask(position).getTitle());
				// A completed list checks every row, whatever each task's own status is.
				boolean isChecked = (taskList.getStatus() == TaskStatus.COMPLETED) || (getTask(position).getStatus() == TaskStatus.COMPLETED);
				if (isChecked) {
					holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					// A recycled row may still carry the strike-through from a checked task, so it
					// is cleared here.
					if ((holder.titleView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
						holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
					}
				}
				holder.checkBox.setImageResource(isChecked ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
				// A recycled row that was in edit mode loses the rename listener.
				holder.editView.setOnKeyListener(null); // remove key listener
			}
		}
		return row;
	}

	@Override
	public void notifyDataSetChanged() {
		// editingPosition is not adjusted by the sort, so it keeps its index in the new order.
		Collections.sort(tasks);
		super.notifyDataSetChanged();
	}

	public void setEditingPosition(int editingRow) {
		editingPosition = editingRow;
	}

	public int getEditingPosition()
	{
		return editingPosition;
	}

	// Helper methods
	void hideKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard even if it was shown explicitly.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private void showKeyboard(View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, 0);
		}
	}
}
