/*
 * Stand-in for com.google.android.gms.location.places.AutocompletePredictionBuffer of Google Play
 * services (places 8.x API): the predictions of one query with their status. As with the real
 * buffer, it cannot be read once released.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBuffer implements Result, Iterable<AutocompletePrediction> {

    private final Status status;
    private List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        this.status = status;
        this.predictions = new ArrayList<AutocompletePrediction>(predictions);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return predictions == null ? 0 : predictions.size();
    }

    public AutocompletePrediction get(int position) {
        if (predictions == null) {
            throw new IllegalStateException("Buffer is released");
        }
        return predictions.get(position);
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        if (predictions == null) {
            throw new IllegalStateException("Buffer is released");
        }
        return predictions.iterator();
    }

    public void release() {
        predictions = null;
    }
}
