/*
 * List adapter for the single-choice pickers that draws a check image on exactly one row.
 * selectedPosition starts at the caller's old position and changes through setSelectedPosition,
 * and callers must then call notifyDataSetChanged so the rows redraw. getView reuses rows through
 * ListRowHolder.
 */
package com.lo2.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo2.messenger.R;

/**
 * Implementation of ArrayAdapter for creating the selectable list
 */
public class SelectableListAdapter extends ArrayAdapter<String> {
	private int selectedPosition = 0;

	public SelectableListAdapter(Context context, int textViewResourceId,
			String[] objects, int oldPosition) {
		super(context, textViewResourceId, objects);
		// There is no bounds check: an out-of-range old position shows no check, and
		// getSelectedItem then fails on the item lookup.
		this.selectedPosition = oldPosition;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public String getSelectedItem() {
		return getItem(selectedPosition);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ListRowHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.calendar_select_from_list_row, parent,
					false);

			holder = new ListRowHolder();
			holder.label = (TextView) row.findViewById(R.id.listText);
			holder.check = (ImageView) row.findViewById(R.id.check);

			// The holder is stored as the row's tag, so recycled rows skip the findViewById
			// lookups.
			row.setTag(holder);
		} else {
			holder = (ListRowHolder) row.getTag();
		}

		// Every row sets both its label and its check visibility, because a recycled row may still
		// carry the previous row's state.
		holder.label.setText(getItem(position));
		// If the model is the same as the current position, show the check
		holder.check
				.setVisibility(selectedPosition == position ? View.VISIBLE
						: View.GONE);

		return row;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}
}
