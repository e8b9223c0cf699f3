package com.lo2.calendar;

import cz.msebera.android.httpclient.Header;

import android.util.Log;

import com.lo2.base.LifeOfTwo;
import com.lo2.messenger.R;

import org.json.JSONException;
import org.json.JSONObject;

class DeleteEventResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
    final EventDetailsActivity activity;

    DeleteEventResponseHandler(EventDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        // Removes the event locally and notifies the partner before the base onStart() runs.
        activity.removeEventLocally(activity.event);
        super.onStart();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

        // This overload, which carries a Throwable, adds the event back into the database and
        // redraws the calendar pages, which hid it when the request started.
        activity.eventDatabase.addCalendarEvent(activity.event);
        ((LifeOfTwo) activity.getApplication()).scheduleUiUpdate();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
        Log.v(EventDetailsActivity.TAG, "delete: " + resp);
        try {
            // A null body counts as a connection error.
            if (resp == null)
            {
                activity.showToast(activity.getString(R.string.error_connection));
                // Add the event to the db
                activity.eventDatabase.addCalendarEvent(activity.event);
                ((LifeOfTwo) activity.getApplication()).scheduleUiUpdate();
            }
            else
            {
                JSONObject response = new JSONObject(new String(resp));
                // Any status other than "ok" (case ignored) re-adds the event, including a missing
                // status. optString gives "" for a missing error.
                if (!response.optString("status").equalsIgnoreCase("ok"))
                {
                    String errorMsg = response.optString("error");
                    if (errorMsg != null) {
                        Log.i(EventDetailsActivity.TAG, errorMsg);
                    }

                    activity.showToast("Failed deleting event. " + errorMsg);
                    // Add the event to the db
                    activity.eventDatabase.addCalendarEvent(activity.event);
                    ((LifeOfTwo) activity.getApplication()).scheduleUiUpdate();
                }
            }
        }
        catch (JSONException e)
        {
            // Malformed JSON is logged, and the event is added back to the db.
            e.printStackTrace();
            activity.eventDatabase.addCalendarEvent(activity.event);
            ((LifeOfTwo) activity.getApplication()).scheduleUiUpdate();
        }
    }
}
