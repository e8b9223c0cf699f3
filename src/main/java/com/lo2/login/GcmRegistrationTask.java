/*
 * Registers the device with Google Cloud Messaging on a background thread and creates the
 * activity's GoogleCloudMessaging instance the first time it is needed. The registration id is
 * stored on the activity and saved both through TwyxtPrefs and through the activity's
 * storeRegistrationId. A status message goes to onRegistrationResult on the main thread, which
 * does nothing here unless a subclass overrides it.
 */
package com.lo2.login;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lo2.identity.TwyxtPrefs;

import java.io.IOException;

class GcmRegistrationTask extends AsyncTask<Void, Void, String> {
    final LoginActivity activity;

    GcmRegistrationTask(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        return registerWithGcm(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onRegistrationResult(result);
    }

    protected void onRegistrationResult(String result) {

    }

    /**
     * If register throws IOException, the activity keeps its previous registrationId, nothing is
     * persisted, and the method returns an error message instead of throwing.
     */
    protected String registerWithGcm(Void... params) {
        String msg = "";
        try {
            if (activity.gcm == null) {
                activity.gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
            }
            activity.registrationId = activity.gcm.register(activity.senderId);
            msg = "Device registered, registration ID=" + activity.registrationId;

            // Persist the regID
            TwyxtPrefs.setGcmRegistrationId(activity, activity.registrationId);

            Log.d("REGISTRATION", "reg id: " + activity.registrationId);
            activity.storeRegistrationId(activity.getApplicationContext(), activity.registrationId);
        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
        }
        return msg;
    }
}
