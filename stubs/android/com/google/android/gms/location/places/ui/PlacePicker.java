/*
 * Stand-in for com.google.android.gms.location.places.ui.PlacePicker of Google Play services
 * (places 8.x API), with its IntentBuilder. The picker screen belongs to Play services and is not
 * here: the intent is the real one (action PICK_PLACE for package com.google.android.gms), and
 * getPlace reads the picked place from the result's data, a geo: URI
 * ("geo:<lat>,<lng>?q=<text>", see PlaceImpl). Without one, no place was picked (null).
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.internal.PlaceImpl;

public class PlacePicker {

    private PlacePicker() {
    }

    @Deprecated
    public static Place getPlace(Intent intent, Context context) {
        return intent == null ? null : PlaceImpl.fromGeoUri(intent.getData());
    }

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE")
                    .setPackage("com.google.android.gms");
        }
    }
}
