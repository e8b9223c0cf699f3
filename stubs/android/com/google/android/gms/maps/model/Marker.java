/*
 * Stand-in for com.google.android.gms.maps.model.Marker of Google Play services (maps 8.x API): a
 * marker of the stand-in GoogleMap, made from its options (the real one wraps the map's internal
 * marker).
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private String snippet;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
