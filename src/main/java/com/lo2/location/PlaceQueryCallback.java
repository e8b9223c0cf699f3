package com.lo2.location;

import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.ArrayList;

/**
 * Handles one reply to searchPlaces. All callbacks from one search share results, so each success
 * appends one place and redraws the whole list.
 */
class PlaceQueryCallback implements ResultCallback
{

	final LocationActivity activity;
	final ArrayList results;

	PlaceQueryCallback(final LocationActivity activity, ArrayList results)
	{
		this.activity = activity;
		this.results = results;
	}

	@Override
	public void onResult(Result result)
	{
		// Handle place query result
		handlePlaceResult((com.google.android.gms.location.places.PlaceBuffer) result);
	}

	public void handlePlaceResult(com.google.android.gms.location.places.PlaceBuffer buffer)
	{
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
			// Only the first place in the buffer is used, and it is copied into a PlaceInfo before
			// release. An IllegalStateException skips that place.
			try
			{
				// Get the Place object from the buffer.
				com.google.android.gms.location.places.Place place = buffer.get(0);

				// Add to results
				results.add(new PlaceInfo(place));

				// Release
				buffer.release();

				// Show results
				activity.showPlaces(results);
			} catch (IllegalStateException e)
			{
				// Print stack trace
				e.printStackTrace();

				// Release
				buffer.release();
			}
		}
	}

}
