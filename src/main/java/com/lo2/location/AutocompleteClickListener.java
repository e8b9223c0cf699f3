package com.lo2.location;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

/**
 * Handles a tap on a suggestion. It hides the keyboard, shows a spinner and looks the place up by
 * ID. placeDetailsCallback later dismisses that spinner.
 */
class AutocompleteClickListener implements AdapterView.OnItemClickListener
{

	final LocationActivity activity;

	AutocompleteClickListener(final LocationActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{

		// Hide soft keyboard after item has been selected
		View focus = activity.getCurrentFocus();

		// Nothing may have focus, and then the keyboard is left as it is.
		if (focus != null)
		{
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}

		// Check that location services are enabled
		if (activity.isLocationEnabled())
		{
			// Show spinner while retrieving place information
			activity.progressDialog = ProgressDialog.show(activity, null, "Retrieving place information...");

			// Set Google Places ID
			SuggestionItem item = activity.placesAdapter.getSuggestion(position);
			// String.valueOf turns a null value into the text "null".
			String placeId = String.valueOf(item.value);
			Log.i(LocationActivity.TAG, "Autocomplete item selected: " + item.displayText);

			/*
			 * Issue a request to the Places Geo Data API to retrieve a Place
			 * object with additional details about the selected place, and
			 * set the result callback.
			 */
			com.google.android.gms.location.places.Places.GeoDataApi.getPlaceById(activity.apiClient, placeId)
					.setResultCallback(activity.placeDetailsCallback);

			Log.i(LocationActivity.TAG, "Called getPlaceById to get Place details for " + item.value);

		}
	}
}
