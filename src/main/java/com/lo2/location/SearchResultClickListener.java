package com.lo2.location;

import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Handles a tap on a result row. It selects that place, moves the single marker and the camera
 * there at zoom 17, and highlights the row. It does not send; the row's send button does that.
 */
class SearchResultClickListener implements AdapterView.OnItemClickListener
{

	final LocationActivity activity;
	final ArrayList results;
	final LocationListAdapter adapter;

	SearchResultClickListener(final LocationActivity activity, final ArrayList results,
			final LocationListAdapter adapter)
	{
		this.activity = activity;
		this.results = results;
		this.adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Set selected place
		activity.selectedPlace = (PlaceInfo) results.get(position);

		// Update the map marker
		activity.googleMap.b();

		// Add the selected marker
		activity.googleMap.a(new MarkerOptions().a(
				new LatLng(activity.selectedPlace.getLatitude(), activity.selectedPlace
						.getLongitude()))
				.a(activity.selectedPlace.getName()));

		// Set camera position to the selected location
		CameraPosition cameraPosition = new com.google.android.gms.maps.model.c_2().a(
				new LatLng(activity.selectedPlace.getLatitude(), activity.selectedPlace
						.getLongitude()))
				.a(17.0F).a();

		// Update camera
		activity.googleMap.a(com.google.android.gms.maps.b_2.a(cameraPosition));

		// Select item.
		adapter.setSelectedPosition(position);
		adapter.notifyDataSetChanged();

	}
}
