/*
 * Filters autocomplete suggestions for PlacesAutocompleteAdapter. performFiltering runs on the
 * Filter's worker thread, stores the list from filterSuggestions on adapter.suggestions and
 * returns it. publishResults runs on the UI thread: it reports a data change when there is at
 * least one result, and invalidates the adapter for a null constraint or a null or empty list.
 */
package com.lo2.location;

import android.widget.Filter;

class SuggestionFilter extends Filter {
	
	final PlacesAutocompleteAdapter adapter;
	
	SuggestionFilter(PlacesAutocompleteAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	@Override
	protected FilterResults performFiltering(final CharSequence constraint) {
		
		FilterResults filteredResults = new FilterResults();
		
		if(constraint != null) {
            
			adapter.suggestions = PlacesAutocompleteAdapter.filterSuggestions(adapter, constraint);

            if (adapter.suggestions != null) {
                
            	filteredResults.values = adapter.suggestions;
                filteredResults.count = adapter.suggestions.size();
            
            }
        
		}
        
        return filteredResults;
	
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		
		if (results != null && results.count > 0) {

            //notify the adapter that the data has changed
			adapter.notifyDataSetChanged();
        
		} else {
            
			adapter.notifyDataSetInvalidated();
        
		}
		
	}
	
}
