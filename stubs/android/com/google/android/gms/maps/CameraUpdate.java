/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services (maps 8.x API):
 * made by CameraUpdateFactory, taken by GoogleMap.moveCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}
