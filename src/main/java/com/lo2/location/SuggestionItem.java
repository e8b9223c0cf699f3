/*
 * Holds one suggestion as a value and its display text; toString returns displayText, so
 * displayText must be non-null.
 */
package com.lo2.location;

class SuggestionItem {
	
	public CharSequence value, displayText;
	
	final PlacesAutocompleteAdapter adapter;
	
	SuggestionItem(PlacesAutocompleteAdapter adapter, CharSequence value, CharSequence displayText) {
		this.adapter = adapter;
		this.value = value;
		this.displayText = displayText;
	}
	
	@Override
	public String toString() {
		return this.displayText.toString();
	}
}
