/*
 * Stand-in for com.google.android.gms.maps.MapFragment of Google Play services (maps 8.x API, the
 * android.app.Fragment flavour). Google Maps cannot be had here: the fragment's view is an empty
 * frame and its map (getMap) draws nothing.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Deprecated
    public final GoogleMap getMap() {
        return map;
    }
}
