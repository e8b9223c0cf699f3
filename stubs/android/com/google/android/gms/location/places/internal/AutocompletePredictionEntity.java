/*
 * Stand-in for com.google.android.gms.location.places.internal.AutocompletePredictionEntity of
 * Google Play services (places 8.x API): one prediction, its text and its place id.
 */
package com.google.android.gms.location.places.internal;

import com.google.android.gms.location.places.AutocompletePrediction;

public final class AutocompletePredictionEntity implements AutocompletePrediction {

    private final String description;
    private final String placeId;

    public AutocompletePredictionEntity(String description, String placeId) {
        this.description = description;
        this.placeId = placeId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getPlaceId() {
        return placeId;
    }
}
