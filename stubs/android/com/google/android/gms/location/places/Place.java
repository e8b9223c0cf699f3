/*
 * Stand-in for com.google.android.gms.location.places.Place of Google Play services (places 8.x
 * API). The stand-in's places are made from text and a position (see Places).
 */
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    public CharSequence getName();

    public CharSequence getAddress();

    public LatLng getLatLng();

    public CharSequence getPhoneNumber();

    public Uri getWebsiteUri();
}
