/*
 * JSON response handler that holds the details screen and is used for the delete push request.
 */
package com.lo2.calendar;

class DeleteEventCallback extends com.loopj.android.http.JsonHttpResponseHandler {
    final EventDetailsActivity activity;

    DeleteEventCallback(EventDetailsActivity activity) {
        this.activity = activity;
    }
}
