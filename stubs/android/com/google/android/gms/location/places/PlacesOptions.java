/*
 * Stand-in for com.google.android.gms.location.places.PlacesOptions of Google Play services
 * (places 8.x API): the option kind of Places.GEO_DATA_API.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class PlacesOptions implements Api.ApiOptions.Optional {

    private PlacesOptions() {
    }
}
