package com.lo2.location;

import android.view.View;

/**
 * Send button in a result row. It selects that row's place and sends it, which finishes the
 * activity. selectedPosition is set afterwards with no redraw.
 */
class SendClickListener implements View.OnClickListener
{

	final LocationListAdapter adapter;
	final int position;

	SendClickListener(final LocationListAdapter adapter, final int position)
	{
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View view)
	{
		// Set selected item
		adapter.activity.selectedPlace = (PlaceInfo) adapter.items.get(position);

		// Simulate click on send button
		adapter.activity.onClickSendLocation(view);

		// Set selected position
		adapter.selectedPosition = position;

	}
}
