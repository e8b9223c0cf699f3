/*
 * Adapts a list of TaskList objects to swipeable rows for a list view. The constructor sorts the
 * caller's list in place by TaskList's natural order, and notifyDataSetChanged sorts it again
 * before notifying, so positions follow the current sort after each notify. Each row's view type
 * is 0 for open lists and 1 for completed or all-done ones, and it picks the swipe menu setup from
 * hiddenViewSetups. getView fills a recycled row through its RowHolder tag.
 */
package com.lo2.list;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo2.messenger.R;
import com.veltazo.ui.ActionPopupBar;
import com.veltazo.ui.SwipeableHiddenView;

import java.util.Collections;
import java.util.List;

public class TaskListAdapter extends BaseAdapter {

	private static final String TAG = TaskListAdapter.class.getSimpleName();
	private Context context;
	private List<TaskList> lists;
	private ActionPopupBar[] hiddenViewSetups;

	@Override
	public Object getItem(int position) {
		return getListAt(position);
	}

	public TaskListAdapter(Context context, List<TaskList> lists, ActionPopupBar... hiddenViewSetups) {
		this.context = context;
		this.lists = lists;
		this.hiddenViewSetups = hiddenViewSetups;
		// Sorts the list object passed in, so the caller sees the new order too.
		Collections.sort(this.lists);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RowHolder holder;
		// Type 0 or 1 indexes hiddenViewSetups, so at least two setups must be passed.
		int type = getItemViewType(position);
		if (convertView == null) {
			holder = new RowHolder();
			SwipeableHiddenView v = (SwipeableHiddenView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.todo_list_row, parent, false);

			v.setHiddenViewSetup(hiddenViewSetups[type]);
			holder.nameView = (TextView) v.findViewById(R.id.todo_list_row_name);
			holder.taskCountView = (TextView) v.findViewById(R.id.todo_list_row_task_count);
			holder.redCornerView = (ImageView) v.findViewById(R.id.redCornerTodo);
			convertView = v;
			v.setTag(holder);
		} else {
			// A recycled view without a RowHolder tag, such as the bare View made for hidden rows,
			// is discarded and a fresh row is inflated by calling getView again with no
			// convertView.
			holder = (RowHolder) convertView.getTag();
			if (holder == null) {
				convertView = getView(position, null, parent);
				return convertView;
			}
		}

		TaskList list = getListAt(position);
		// A list whose tasks are all done shows as COMPLETED even if its stored status says
		// otherwise.
		TaskStatus status = list.allTasksDone() ? TaskStatus.COMPLETED : list.getStatus();
		
		// Cancelled lists and lists named null or the text "null" render as an empty View instead
		// of a row.
		if (status != TaskStatus.CANCELLED && list.getListName() != null && !list.getListName().equals("null")) {
			holder.nameView.setText(list.getListName());
			
			if (status == TaskStatus.COMPLETED) {
				holder.nameView.setPaintFlags(holder.nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else if ((holder.nameView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
				holder.nameView.setPaintFlags(holder.nameView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			}
			
			// Example: 2 completed of 5 gives "2/5".
			String taskCountText = String.valueOf(list.getCompletedCount() + "/" + list.getTotalCount());
			holder.taskCountView.setText(taskCountText);
			
			holder.redCornerView.setVisibility(list.isSelected() ? View.VISIBLE : View.GONE);
		} else {
			convertView = new View(context);
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	public TaskList getListAt(int position) {
		return lists.get(position);
	}

	public void removeAt(int position) {
		lists.remove(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		TaskList list = getListAt(position);

		return list.getStatus() == TaskStatus.COMPLETED || list.allTasksDone() ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return hiddenViewSetups.length;
	}

	@Override
	public void notifyDataSetChanged() {
		Collections.sort(lists);
		super.notifyDataSetChanged();
	}
}
