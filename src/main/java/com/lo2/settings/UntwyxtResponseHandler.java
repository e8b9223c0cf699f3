package com.lo2.settings;

import a.a.a.a.e_2;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.d.a.a_2;
import com.e.a.a.g;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply to the untwyxt request started by UntwyxtActivity.
 */
class UntwyxtResponseHandler extends g {

	ProgressDialog progressDialog;
	final UntwyxtActivity activity;

	UntwyxtResponseHandler(UntwyxtActivity activity){
		super();
		this.activity = activity;
	}

	@Override
	public void a() {
		progressDialog = ProgressDialog
				.show(activity, null, "Untwyxt is in progress. Please wait...");
	}

	@Override
	public void a(
			int statusCode, e_2[] headers, byte[] responseBody) {
		// A reply body that is not JSON ends here, so no success toast, no refetch and no publish
		// happen.
		String response = new String(responseBody);
		try {
			JSONObject jsonResponse = new JSONObject(response);
			Log.d(UntwyxtActivity.TAG, "response: " + jsonResponse.toString());Toast.makeText(activity, "Untwyxt successful.", Toast.LENGTH_LONG).show();

			// The refetch runs before the publish. Both happen only after a JSON reply.
			activity.fetchMessengerData();
			activity.publishUntwyxt();

			a_2.b("UNTWYXT");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void a(
			int statusCode, e_2[] headers, byte[] responseBody, Throwable error) {
		Toast.makeText(activity, "Untwyxt has failed. Please try again.", Toast.LENGTH_LONG).show();
	}

	@Override
	public void b() {
		progressDialog.dismiss();
	}

}
