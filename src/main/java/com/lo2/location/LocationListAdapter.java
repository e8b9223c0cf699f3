package com.lo2.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lo2.messenger.R;

import java.util.ArrayList;

/**
 * Shows result rows with a name, an address and a send button. The row at selectedPosition gets a
 * light gray background.
 */
public class LocationListAdapter extends BaseAdapter
{
	final LocationActivity activity;

	private Context context;
	ArrayList<PlaceInfo> items;
	/**
	 * -1 matches no row, so nothing is highlighted until a position is set.
	 */
	int selectedPosition = -1;

	/**
	 * The list is kept as passed, not copied.
	 */
	public LocationListAdapter(LocationActivity activity, Context context, ArrayList items)
	{
		this.activity = activity;
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int i)
	{
		return items.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent)
	{
		// Init holder and view
		ViewHolder holder;
		View rowView = view;

		// If there is no view...
		if (view == null)
		{
			// Inflate layout
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.row_location_info, parent, false);

			// Init view holder
			holder = new ViewHolder();

			// Assign holder references
			holder.rowLayout = (LinearLayout) rowView.findViewById(R.id.row_layout);
			holder.nameView = (TextView) rowView.findViewById(R.id.location_name);
			holder.addressView = (TextView) rowView.findViewById(R.id.location_address);
			holder.sendButton = (ImageView) rowView.findViewById(R.id.send_location_button);

			// Set view tag
			rowView.setTag(holder);
		}

		// Otherwise if there is a view...
		else
		{
			// Get view holder
			holder = (ViewHolder) rowView.getTag();
		}
		// Bound on every call, so a recycled row sends its current place.
		holder.sendButton.setOnClickListener(new SendClickListener(this, pos));

		// Set background color
		if (selectedPosition == pos)
		{
			// Both branches set a color because a recycled row would otherwise keep an old
			// highlight.
			holder.rowLayout.setBackgroundColor(activity.getResources().getColor(R.color.light_gray));
		}
		else
		{
			holder.rowLayout.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
		}

		// Set field values
		holder.nameView.setText(items.get(pos).getName());
		holder.addressView.setText(items.get(pos).getAddress());

		return rowView;
	}

	public void setSelectedPosition(int pos)
	{
		selectedPosition = pos;
	}
}
