/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services (maps 8.x API), with
 * the nested InfoWindowAdapter and OnInfoWindowClickListener. The map draws nothing: markers are
 * made from their options and kept until clear(), the camera keeps its last position, settings are
 * taken and dropped. getMarkers is the stand-in's own: what a drawn map would show.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition;

    GoogleMap() {
    }

    public final void setMyLocationEnabled(boolean enabled) {
    }

    public final void clear() {
        markers.clear();
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public final void moveCamera(CameraUpdate update) {
        cameraPosition = update.cameraPosition;
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The markers added since the last clear(), oldest first (stand-in only). */
    public final List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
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
