package com.lo2.location;

import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.ArrayList;

/**
 * Reply to a single suggestion lookup. It dismisses the spinner on both success and failure, then
 * shows only the first place as a one-item list.
 */
class PlaceDetailsCallback implements ResultCallback
{

	final LocationActivity activity;

	PlaceDetailsCallback(final LocationActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onResult(Result result)
	{
		// Handle place query result
		handlePlaceDetails((com.google.android.gms.location.places.PlaceBuffer) result);
	}

	/**
	 * Values are copied into the PlaceInfo before the buffer is released at the end.
	 */
	public void handlePlaceDetails(com.google.android.gms.location.places.PlaceBuffer buffer)
	{
		// Dismiss progress dialog
		activity.progressDialog.dismiss();

		// If the query did not complete...
		if (!buffer.getStatus().isSuccess())
		{
			// Log error
			Log.e(LocationActivity.TAG, "Place query did not complete. Error: " + buffer.getStatus().toString());

			// Release
			buffer.release();
		}

		// Otherwise...
		else
		{
			// Get the Place object from the buffer.
			com.google.android.gms.location.places.Place place = buffer.get(0);

			// Initialize result list
			ArrayList<PlaceInfo> results = new ArrayList<PlaceInfo>();

			// Add result PlaceInfo object
			results.add(new PlaceInfo(place));

			// Show places
			activity.showPlaces(results);

			// Release
			buffer.release();
		}
	}

}
