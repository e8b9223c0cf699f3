/*
 * Stand-in for com.google.android.gms.location.places.internal.PlaceImpl of Google Play services
 * (places 8.x API): a place made from its text and position. The stand-in's place ids (and the
 * place picker's answers) are geo: URIs, "geo:<lat>,<lng>?q=<text>", so a place comes back from
 * its id with the text as its name and address and the position as its LatLng.
 */
package com.google.android.gms.location.places.internal;

import android.net.Uri;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public final class PlaceImpl implements Place {

    private final CharSequence name;
    private final CharSequence address;
    private final LatLng latLng;
    private final CharSequence phoneNumber;
    private final Uri websiteUri;

    public PlaceImpl(CharSequence name, CharSequence address, LatLng latLng, CharSequence phoneNumber,
            Uri websiteUri) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
        this.phoneNumber = phoneNumber;
        this.websiteUri = websiteUri;
    }

    /** The id of the place with this text at this position: its geo: URI. */
    public static String toPlaceId(String text, LatLng position) {
        return "geo:" + position.latitude + "," + position.longitude + "?q=" + Uri.encode(text);
    }

    /** The place a geo: URI names, or null when the URI names none. */
    public static PlaceImpl fromGeoUri(Uri uri) {
        if (uri == null || !"geo".equals(uri.getScheme()) || uri.getEncodedSchemeSpecificPart() == null) {
            return null;
        }
        String part = uri.getEncodedSchemeSpecificPart();
        int queryStart = part.indexOf('?');
        String coordinates = queryStart < 0 ? part : part.substring(0, queryStart);
        String text = "";
        if (queryStart >= 0) {
            for (String parameter : part.substring(queryStart + 1).split("&")) {
                if (parameter.startsWith("q=")) {
                    text = Uri.decode(parameter.substring(2));
                }
            }
        }
        int parametersStart = coordinates.indexOf(';');
        String[] latitudeLongitude = (parametersStart < 0 ? coordinates : coordinates.substring(0, parametersStart))
                .split(",");
        if (latitudeLongitude.length < 2) {
            return null;
        }
        try {
            LatLng position = new LatLng(Double.parseDouble(latitudeLongitude[0]),
                    Double.parseDouble(latitudeLongitude[1]));
            return new PlaceImpl(text, text, position, null, null);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public CharSequence getName() {
        return name;
    }

    @Override
    public CharSequence getAddress() {
        return address;
    }

    @Override
    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public CharSequence getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public Uri getWebsiteUri() {
        return websiteUri;
    }
}
