/*
 * Stand-in for com.google.android.gms.location.places.AutocompleteFilter of Google Play services
 * (places 8.x API). Only the type is named (the app passes no filter).
 */
package com.google.android.gms.location.places;

public class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}
