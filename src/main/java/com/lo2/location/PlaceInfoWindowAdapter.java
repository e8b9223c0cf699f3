/*
 * Fills the map marker info window with the marker's title and snippet. One popup view is inflated
 * on the first call and reused for every marker after that. Each text field is hidden when its
 * text is empty, so no blank line is left.
 */
package com.lo2.location;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lo2.messenger.R;

class PlaceInfoWindowAdapter implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter
{

	final LocationDetailsActivity activity;

	// Popup view, inflated on first use
	private View view;
	private LayoutInflater inflater = null;

	PlaceInfoWindowAdapter(final LocationDetailsActivity activity, final LayoutInflater inflater)
	{
		this.activity = activity;
		this.view = null;
		this.inflater = inflater;
	};

	@Override
	@SuppressLint("InflateParams")
	public View getInfoContents(com.google.android.gms.maps.model.Marker marker)
	{
		// On first call, inflate view
		if (view == null)
		{
			view = inflater.inflate(R.layout.popup_location, null);
		}

		// Get title value
		TextView title = ((TextView) view.findViewById(R.id.title));
		title.setText(marker.getTitle());
		// Only an exact "" hides the field; a null title leaves it visible.
		title.setVisibility((!"".equals(marker.getTitle())) ? View.VISIBLE : View.GONE);

		// Get details value
		TextView details = ((TextView) view.findViewById(R.id.details));
		details.setText(marker.getSnippet());
		details.setVisibility(("".equals(marker.getSnippet())) ? View.GONE : View.VISIBLE);

		// Return view
		return view;
	}

	@Override
	public View getInfoWindow(com.google.android.gms.maps.model.Marker marker)
	{
		// Returning null keeps the map's default window frame, so getInfoContents supplies only
		// its inner content.
		return null;
	}
}
