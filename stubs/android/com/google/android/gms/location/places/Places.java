/*
 * Stand-in for com.google.android.gms.location.places.Places of Google Play services (places 8.x
 * API; the Places service of Play services is shut down). Answers are made from the input:
 * autocompletion of a query yields a prediction whose text is the query and whose place id names
 * it at the middle of the given bounds (0,0 without bounds); the details of a place id give back
 * that text (as name and address) and that position. An id the stand-in did not make is not
 * found (an error status, no place). See PlaceImpl for the form of the ids.
 */
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.internal.AutocompletePredictionEntity;
import com.google.android.gms.location.places.internal.PlaceImpl;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class Places {

    public static final Api<PlacesOptions> GEO_DATA_API = new Api<PlacesOptions>("Places.GEO_DATA_API");

    public static final GeoDataApi GeoDataApi = new LocalGeoDataApi();

    private Places() {
    }

    private static final class LocalGeoDataApi implements GeoDataApi {

        @Override
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            List<Place> places = new ArrayList<Place>();
            for (String placeId : placeIds) {
                PlaceImpl place = placeId == null ? null : PlaceImpl.fromGeoUri(Uri.parse(placeId));
                if (place == null) {
                    return PendingResults.immediatePendingResult(new PlaceBuffer(
                            new Status(CommonStatusCodes.ERROR, "NOT_FOUND"), new ArrayList<Place>()));
                }
                places.add(place);
            }
            return PendingResults.immediatePendingResult(new PlaceBuffer(new Status(CommonStatusCodes.SUCCESS), places));
        }

        @Override
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
                String query, LatLngBounds bounds, AutocompleteFilter filter) {
            List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
            if (query != null && query.trim().length() > 0) {
                LatLng position = bounds != null ? bounds.getCenter() : new LatLng(0.0, 0.0);
                predictions.add(new AutocompletePredictionEntity(query, PlaceImpl.toPlaceId(query, position)));
            }
            return PendingResults.immediatePendingResult(
                    new AutocompletePredictionBuffer(new Status(CommonStatusCodes.SUCCESS), predictions));
        }
    }
}
