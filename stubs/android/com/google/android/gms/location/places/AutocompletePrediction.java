/*
 * Stand-in for com.google.android.gms.location.places.AutocompletePrediction of Google Play
 * services (places 8.x API).
 */
package com.google.android.gms.location.places;

public interface AutocompletePrediction {

    public String getDescription();

    public String getPlaceId();
}
