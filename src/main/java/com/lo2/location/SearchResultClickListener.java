/*
 * Reacts to a tap on a search result row. The tapped place becomes the activity's selected place,
 * which onClickSendLocation sends. The map is cleared down to one marker at that place, with the
 * camera centred at zoom 17, and the adapter's highlighted row moves to the tapped position.
 */
package com.lo2.location;

import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

class SearchResultClickListener implements AdapterView.OnItemClickListener
{

	final LocationActivity activity;
	/**
	 * The same list the adapter displays, so a row position indexes both.
	 */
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
		activity.googleMap.clear();

		// Add the selected marker
		activity.googleMap.addMarker(new MarkerOptions().position(
				new LatLng(activity.selectedPlace.getLatitude(), activity.selectedPlace
						.getLongitude()))
				.title(activity.selectedPlace.getName()));

		// Set camera position to the selected location
		CameraPosition cameraPosition = new CameraPosition.Builder().target(
				new LatLng(activity.selectedPlace.getLatitude(), activity.selectedPlace
						.getLongitude()))
				.zoom(17.0F).build();

		// Update camera
		activity.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));

		// Select item.
		adapter.setSelectedPosition(position);
		// Redraws the rows so getView paints the highlight on the new position and clears it from
		// the old one.
		adapter.notifyDataSetChanged();

	}
}
