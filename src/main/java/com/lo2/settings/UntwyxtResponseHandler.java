/*
 * Handles the reply to the untwyxt request sent by UntwyxtActivity.untwyxt. A progress dialog
 * covers the request from onStart to onFinish, and any reply that parses as JSON counts as
 * success, whatever it contains.
 */
package com.lo2.settings;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

class UntwyxtResponseHandler extends AsyncHttpResponseHandler {

	ProgressDialog progressDialog;
	final UntwyxtActivity activity;

	UntwyxtResponseHandler(UntwyxtActivity activity){
		super();
		this.activity = activity;
	}

	@Override
	public void onStart() {
		progressDialog = ProgressDialog
				.show(activity, null, "Untwyxt is in progress. Please wait...");
	}

	@Override
	public void onSuccess(
			int statusCode, Header[] headers, byte[] responseBody) {
		// A reply body that is not JSON ends here with the failure toast, so no success toast,
		// no refetch and no publish happen.
		String response = new String(responseBody);
		try {
			JSONObject jsonResponse = new JSONObject(response);
			Log.d(UntwyxtActivity.TAG, "response: " + jsonResponse.toString());Toast.makeText(activity, "Untwyxt successful.", Toast.LENGTH_LONG).show();

			// fetchMessengerData does nothing while an earlier fetch is still pending, but
			// publishUntwyxt runs on every successful reply.
			activity.fetchMessengerData();
			activity.publishUntwyxt();

			FlurryAgent.logEvent("UNTWYXT");
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(activity, "Untwyxt has failed. Please try again.", Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onFailure(
			int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		// Covers network errors and non-success status codes; the activity stays open so the user
		// can press Yes again.
		Toast.makeText(activity, "Untwyxt has failed. Please try again.", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onFinish() {
		progressDialog.dismiss();
	}

}
