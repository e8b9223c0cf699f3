/*
 * Handles the reply to saving the profile settings. On status "1" it rebuilds the app's
 * UserProfile from the returned data and refreshes the home message list if the partner's uuid
 * changed. It then refreshes the settings view, saves pending changes, and broadcasts a profile
 * message for PubnubService to publish on the notification channel. Any other status shows the
 * reply's error text. The activity's progressDialog is shown at start if none is up and dismissed
 * in onFinish after either outcome, which also clears photoProcessing.
 */
package com.lo2.profile;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

import org.json.JSONException;
import org.json.JSONObject;

class SaveSettingsResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

    final ProfileSettingsActivity activity;

    SaveSettingsResponseHandler(final ProfileSettingsActivity aActivity) {
        activity = aActivity;
    }

    @Override
    public void onStart() {
        Log.d("SAVINGSETTINGS", "1");
        // Reuses the dialog if an earlier save step already shows it, so chained saves display a
        // single dialog.
        if (null == activity.progressDialog || !activity.progressDialog.isShowing()) {
            activity.progressDialog = ProgressDialog.show(activity, "", "Saving settings...");
        }
        Log.d("SAVINGSETTINGS", "2");
        super.onStart();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Log.d("SAVINGSETTINGS", "4+err");
        if (null != responseBody) {
            // The raw response body is shown as the toast text.
            Toast.makeText(activity, new String(responseBody), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Error occurred while saving settings.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        Log.d("SAVINGSETTINGS", "4+ok");
        try {
            JSONObject json = new JSONObject(new String(responseBody));
            if (json.getString("status").equalsIgnoreCase("1")) {
                JSONObject dataObj = new JSONObject(json.getString("data"));
                // Read before setProfile so it can be compared with the partner after the new
                // profile is installed.
                String oldPartnerUUID = null;
                if (activity.app.getPartner() != null) {
                    oldPartnerUUID = activity.app.getPartner().getUuid();
                }
                // The reply's data is wrapped under "settings" because the UserProfile constructor
                // starts from profileObject.settings.
                UserProfile nProfile = new UserProfile(new JSONObject().put("settings", dataObj));
                activity.app.setProfile(nProfile);
                String currPartnerUUID = activity.app.getPartner().getUuid();
                // E.g. an old uuid of null and a new one of "abc" refreshes the list; the same
                // uuid before and after, or a null new uuid, does not.
                if (currPartnerUUID != null && !currPartnerUUID.equals(oldPartnerUUID)) {
                    activity.app.getHomeActivity().getMessageAdapter().notifyDataSetChanged();
                }
                activity.refreshSettings();
                activity.savePendingChanges();
                activity.sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH).putExtra("jsonBody",
                        MessageCodec.buildProfileMessage(dataObj, activity.userId))
                        .putExtra("payloadType", FeedItemType.PROFILE.name())
                        .putExtra("publishChannel", PubnubChannel.NOTIF_CHANNEL.channelName));
            } else {
                // optString yields "" when the reply has no error key, so the toast may be empty.
                activity.showToast(json.optString("error"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Reached when the body is not JSON or lacks status or data; the same generic message
            // as a null failure body is shown.
            Toast.makeText(activity, "Error occurred while saving settings.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFinish() {
        Log.d("SAVINGSETTINGS", "3");
        activity.progressDialog.dismiss();
        activity.photoProcessing = false;
        super.onFinish();
    }
	
}
