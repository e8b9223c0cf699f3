/*
 * Stand-in for com.google.android.gms.location.places.PlaceBuffer of Google Play services (places
 * 8.x API): the places of one answer with its status. As with the real buffer, it cannot be read
 * once released.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlaceBuffer implements Result, Iterable<Place> {

    private final Status status;
    private List<Place> places;

    PlaceBuffer(Status status, List<Place> places) {
        this.status = status;
        this.places = new ArrayList<Place>(places);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return places == null ? 0 : places.size();
    }

    public Place get(int position) {
        if (places == null) {
            throw new IllegalStateException("Buffer is released");
        }
        return places.get(position);
    }

    @Override
    public Iterator<Place> iterator() {
        if (places == null) {
            throw new IllegalStateException("Buffer is released");
        }
        return places.iterator();
    }

    public void release() {
        places = null;
    }
}
