/*
 * Handles the reply to the user-details fetch that UntwyxtActivity.fetchMessengerData starts after
 * an untwyxt. A reply with status 1 carries a data object whose channels, keys and settings
 * sections are copied into the PubnubChannel names, the shared preferences and a new application
 * UserProfile. After that, the Pubnub and connection services start and the activity finishes with
 * RESULT_OK. Any other status, or a missing required field, leaves the activity open with at most
 * a toast.
 */
package com.lo2.settings;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lo2.base.LifeOfTwo;
import com.lo2.fragments.MessengerFragment;
import com.lo2.messenger.R;
import com.lo2.profile.UserProfile;
import com.lo2.pubnub.ConnectionManagerService;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

import org.json.JSONException;
import org.json.JSONObject;

class SettingsSyncHandler extends AsyncHttpResponseHandler {
	ProgressDialog progressDialog;
	final UntwyxtActivity activity;
	final SharedPreferences prefs;

	SettingsSyncHandler(UntwyxtActivity activity, SharedPreferences prefs) {
		super();
		this.activity = activity;
		this.prefs = prefs;
	}

	@Override
	public void onStart() {
		progressDialog = ProgressDialog.show(activity, null,
				activity.getString(R.string.please_wait));
		super.onStart();
	}

	@Override
	public void onFailure(
			int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		// With no body there is nothing to parse, so the login-failed toast shows at once.
		if (responseBody == null) {
			Toast.makeText(activity, R.string.error_login_failed,
					Toast.LENGTH_SHORT).show();
			progressDialog.cancel();
			return;
		}
		try {
			JSONObject jsonRespone = new JSONObject(new String(responseBody));
			if (jsonRespone != null) {
				// Only a parsed status other than 1 shows a toast; a body that does not parse is
				// just logged.
				if (jsonRespone.optInt("status") != 1) {
					Toast.makeText(activity, R.string.error_login_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		progressDialog.cancel();
	}

	@Override
	public void onSuccess(int statusCode,
			Header[] headers, byte[] responseBody) {
		try {
			JSONObject jsonResponse = new JSONObject(new String(responseBody));
			if (jsonResponse.optInt("status") != 1) {
				Toast.makeText(activity,
						R.string.error_login_failed, Toast.LENGTH_SHORT).show();
			} else {
				// All the fields below live inside data; the getJSONObject and getString calls
				// throw when their key is missing, which ends the success path in the catch at the
				// bottom.
				JSONObject json = jsonResponse.optJSONObject("data");
				Log.d(UntwyxtActivity.TAG, "messenger response received");

				JSONObject chnls = json.getJSONObject("channels");

				// Every channel except the push channel takes its name from channels under its own
				// settingKey, and gets an empty string when that key is absent.
				for (PubnubChannel channel : PubnubChannel.values()){
					if(channel == PubnubChannel.PUSH_CHANNEL)
						continue;
					channel.channelName = chnls.optString(channel.settingKey);
				}

                // Save channels config to prefs
                prefs.edit().putString("channels", chnls.toString()).commit();

                JSONObject keys = json.getJSONObject("keys");
                String secretKey = keys.getString("secretKey");
                String publishKey = keys.getString("publishKey");
                String subscribeKey = keys.getString("subscribeKey");
                // authKey and cipherKey may be absent and then become empty strings.
                String authKey = keys.optString("authKey");
                String cipherKey = keys.optString("cipherKey");

                JSONObject userDetails = json.getJSONObject("settings").getJSONObject("user");

				// Absent user fields become empty strings; partner_confirmed stays as text for the
				// check further down.
				String uuid = userDetails.has("uuid") ? userDetails.getString("uuid") : "";
				String partnerUuid = userDetails.has("partner_uuid") ? userDetails.optString("partner_uuid") : "";
				String displayName = userDetails.has("displayname") ? userDetails.optString("displayname") : "";
				String partnerConfirmed = userDetails.has("partner_confirmed") ? userDetails.getString("partner_confirmed") : "";

                // Persist pubnub credentials and uuid to shared prefs
                prefs.edit().putString("secretKey", secretKey)
                        .putString("publishKey", publishKey)
                        .putString("subscribeKey", subscribeKey)
                        .putString("authKey", authKey)
                        .putString("cipherKey", cipherKey)
                        .putString("uuid", uuid)
                        .putString("displayName", displayName)
                        .commit();

				// The push entry is an object looked up by the partner's uuid. For example,
				// {"abc":"p1"} with partner_uuid abc names the push channel p1, and an unmatched
				// uuid gives an empty name.
				JSONObject pushChannels = chnls.optJSONObject(PubnubChannel.PUSH_CHANNEL.settingKey);
				if(pushChannels != null){
					PubnubChannel.PUSH_CHANNEL.channelName = pushChannels.optString(partnerUuid);
					prefs.edit().putString("pushChannel", PubnubChannel.PUSH_CHANNEL.channelName).commit();
				}

				// The new profile is set on the application first, because the partner flag below
				// is written through getProfile.
				UserProfile profile = new UserProfile(json);
				((LifeOfTwo) activity.getApplicationContext())
						.setProfile(profile);


				// Only the exact text 1 counts as confirmed; an absent field, held as an empty
				// string, gives false.
				if ("1".equals(partnerConfirmed)) {
					((LifeOfTwo) activity.getApplicationContext())
							.getProfile().setPartnerConfirmed(true);
				} else {
					((LifeOfTwo) activity.getApplicationContext())
							.getProfile().setPartnerConfirmed(false);
				}

                prefs.edit().putString("userUUID", uuid)
						.putString("partnerUUID", partnerUuid)
						.putString("userDisplayName", displayName)
                        .commit();



				// The shared section is optional; without it, coupleId and the encryption values
				// keep whatever was stored before.
				JSONObject settings = json.getJSONObject("settings")
						.optJSONObject("shared");
				
				if (settings != null) {
					MessengerFragment.coupleId = settings
							.optString("couple_id");
                    prefs.edit().putString("coupleId", MessengerFragment.coupleId).commit();

					// save salt and key
					String encryptionKeys = settings.optString("twyxt_key");
					try {
						JSONObject encryptionObj = new JSONObject(encryptionKeys);
                        String encSalt = encryptionObj.optString("salt");
                        String encKey = encryptionObj.optString("key");

                        prefs.edit().putString("encSalt", encSalt)
                                .putString("encKey", encKey).commit();

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

                final Bundle bundle = new Bundle();
                bundle.putString("secretKey", secretKey);
                bundle.putString("publishKey", publishKey);
                bundle.putString("subscribeKey", subscribeKey);
                bundle.putString("authKey", authKey);
                bundle.putString("cipherKey", cipherKey);
                bundle.putString("uuid", uuid);
                bundle.putString("displayName", displayName);

                // Start pubnub service
                Intent pubnubIntent = new Intent(activity, PubnubService.class);
                // Both services start only after every commit above has returned.
                activity.startService(pubnubIntent);

				//Start connectivity manager service
				activity.startService(new Intent(activity, ConnectionManagerService.class));

				// When UntwyxtClickListener started this activity, this result reaches
				// UserSettingActivity under request code 1001.
				activity.setResult(Activity.RESULT_OK, new Intent());
                activity.finish();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFinish() {
		activity.isUntwyxting = false;
		progressDialog.cancel();
		super.onFinish();
	}

}
