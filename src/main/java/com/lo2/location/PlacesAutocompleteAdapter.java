package com.lo2.location;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Suggestions of the place search field. SuggestionFilter asks the Places autocompletion for the
 * typed text (biased to bounds) on its worker thread; each prediction becomes a SuggestionItem
 * whose value is the place id and whose text is the description. suggestions stays null until a
 * query has answered, and after a failed one.
 */
public class PlacesAutocompleteAdapter extends ArrayAdapter<SuggestionItem> implements Filterable
{
	private final GoogleApiClient apiClient;
	private final LatLngBounds bounds;
	private final AutocompleteFilter placeFilter;

	ArrayList<SuggestionItem> suggestions;

	public PlacesAutocompleteAdapter(Context context, int resource, GoogleApiClient apiClient, LatLngBounds bounds,
			AutocompleteFilter placeFilter)
	{
		super(context, resource);
		this.apiClient = apiClient;
		this.bounds = bounds;
		this.placeFilter = placeFilter;
	}

	/**
	 * Runs the autocompletion for constraint and waits for it (at most 60 s), so it must not run on
	 * the main thread. Returns null when the client is not connected or the query failed.
	 */
	static ArrayList<SuggestionItem> filterSuggestions(PlacesAutocompleteAdapter adapter, CharSequence constraint)
	{
		if (!adapter.apiClient.isConnected())
		{
			Log.e(LocationActivity.TAG, "Google API client is not connected for autocomplete query.");
			return null;
		}

		AutocompletePredictionBuffer buffer = Places.GeoDataApi.getAutocompletePredictions(adapter.apiClient,
				constraint.toString(), adapter.bounds, adapter.placeFilter).await(60, TimeUnit.SECONDS);

		Status status = buffer.getStatus();
		if (!status.isSuccess())
		{
			Log.e(LocationActivity.TAG, "Autocomplete query did not complete. Error: " + status.toString());
			buffer.release();
			return null;
		}

		ArrayList<SuggestionItem> items = new ArrayList<SuggestionItem>(buffer.getCount());
		for (AutocompletePrediction prediction : buffer)
		{
			items.add(new SuggestionItem(adapter, prediction.getPlaceId(), prediction.getDescription()));
		}

		// The predictions were copied, so the buffer can go
		buffer.release();

		return items;
	}

	public ArrayList<SuggestionItem> getSuggestions()
	{
		return suggestions;
	}

	public SuggestionItem getSuggestion(int position)
	{
		return suggestions.get(position);
	}

	@Override
	public int getCount()
	{
		return suggestions == null ? 0 : suggestions.size();
	}

	@Override
	public SuggestionItem getItem(int position)
	{
		return getSuggestion(position);
	}

	@Override
	public Filter getFilter()
	{
		return new SuggestionFilter(this);
	}
}
