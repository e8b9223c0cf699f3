/*
 * Handles the server reply to an add-event request and keeps a blocking progress dialog on the
 * activity while the request runs. onStart creates the dialog, stores it in the activity's
 * progressDialog field and shows it, and onFinish dismisses it, so onFinish depends on onStart
 * having set that field. A reply whose status reads ok in any case goes to handleEventResponse
 * along with the stored dates and repeat flag. Other replies go to showError, and a missing or
 * unparsable body shows a connection-error toast.
 */
package com.lo2.calendar;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.lo2.messenger.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class AddEventResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
    final AddEventActivity activity;
    /**
     * The start date, end date and repeat flag are captured when the request is made and are
     * handed back unchanged on success.
     */
    final Date date;
    final Date endDate;
    final boolean repeatForever;

    AddEventResponseHandler(AddEventActivity activity, Date date, Date endDate, boolean repeatForever) {
        this.activity = activity;
        this.date = date;
        this.endDate = endDate;
        this.repeatForever = repeatForever;
    }

    @Override
    public void onStart() {
        // Shows a dialog the user cannot cancel; onFinish() dismisses it, so the two must stay paired.
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setIndeterminate(true);
        activity.progressDialog.setTitle(activity.getString(R.string.please_wait));
        activity.progressDialog.setMessage(activity.getString(R.string.calendar_adding_event));
        activity.progressDialog.setCancelable(false);
        activity.progressDialog.show();
        super.onStart();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

        // A failure with no body, such as a lost connection, has nothing to parse, so only the
        // toast is shown.
        if (binaryData == null) {
            Toast.makeText(activity, activity.getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // An error body is expected to be JSON; if it is not, the catch falls back to the same
            // connection toast.
            activity.showError(new JSONObject(new String(binaryData)));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, activity.getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // The isShowing check skips dismissing a dialog that has already been closed.
        if(activity.progressDialog.isShowing())
            activity.progressDialog.dismiss();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        if(response == null)
            Toast.makeText(activity, activity.getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
        else {
            try {
                JSONObject resp = new JSONObject(new String(response));
                Log.d(AddEventActivity.TAG, response.toString());
                // getString throws when status is missing, so that case is logged and a
                // generic error is shown.
                if(resp.getString("status").equalsIgnoreCase("ok"))
                    activity.handleEventResponse(date, endDate, resp, repeatForever);
                else
                    activity.showError(resp);
            } catch (JSONException e) {
                // Malformed JSON is logged, and the user sees a generic error message.
                e.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
