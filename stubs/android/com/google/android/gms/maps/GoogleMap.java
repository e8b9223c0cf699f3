/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services (maps 8.x API), with
 * the nested InfoWindowAdapter and OnInfoWindowClickListener. The map draws nothing: markers are
 * made from their options and handed back, camera moves and settings are taken and dropped.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    GoogleMap() {
    }

    public final void setMyLocationEnabled(boolean enabled) {
    }

    public final void clear() {
    }

    public final Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public final void moveCamera(CameraUpdate update) {
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {

        void onInfoWindowClick(Marker marker);
    }
}
