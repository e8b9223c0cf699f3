/*
 * JSON response handler base that keeps the add-event screen it reports to.
 */
package com.lo2.calendar;

class AddEventBaseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
    final AddEventActivity activity;

    AddEventBaseHandler(AddEventActivity activity) {
        this.activity = activity;
    }
}
