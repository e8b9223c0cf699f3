/*
 * Handles the login response for the messenger. A cancelable progress dialog opens in onStart and
 * is cancelled in onFailure and onFinish. A status other than 1 shows an error, or for an outdated
 * client opens the force-update screen and ends the app. Status 1 reads the channels, keys, user
 * settings and shared couple data, saves them to preferences and the profile, and starts the
 * messaging and connection services. Afterwards it can resend unpartnered messages and can handle
 * a logout, according to the two constructor flags.
 */
package com.lo2.fragments;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lo2.base.LifeOfTwo;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.login.ForceUpdateActivity;
import com.lo2.messenger.R;
import com.lo2.profile.UserProfile;
import com.lo2.pubnub.ConnectionManagerService;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;
import com.lo2.helpers.WindowUtils;

import org.json.JSONException;
import org.json.JSONObject;

class LoginResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
	
	final MessengerFragment fragment;
	final boolean refreshOnSuccess;
	final boolean logoutOnSuccess;
	/**
	 * Created in onStart. Both onFailure and onFinish cancel it without a null check, so they rely
	 * on onStart having run.
	 */
	ProgressDialog progressDialog;

	LoginResponseHandler(MessengerFragment f, boolean refreshMessagesOnSuccess, boolean logout) {
		fragment = f;
		refreshOnSuccess = refreshMessagesOnSuccess;
		logoutOnSuccess = logout;
	}
	
    @Override
    public void onStart() {
        // Arguments: no title, indeterminate, cancelable by the user.
        progressDialog = ProgressDialog.show(fragment.getActivity(), null,
                fragment.getString(R.string.please_wait), true, true);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
        if (json != null) {
        	// optInt gives 0 for a missing status, so a body without one still shows the
        	// login-failed toast. A null body shows nothing.
        	int status = json.optInt("status");
        	if (status != 1) {
                Toast.makeText(fragment.appContext, R.string.error_login_failed, Toast.LENGTH_SHORT).show();
            }
        }

        progressDialog.cancel();
        super.onFailure(statusCode, headers, throwable, json);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
    	// json is used without a null check. A missing or non-numeric status reads as 0 and is
    	// treated as a failure.
    	int status = json.optInt("status");
    	if (status != 1) {
    		String err = json.optString("error");
    		// optString returns "" for a missing error, which falls back to the generic
    		// login-failed toast.
    		if (!err.equals("")) 
    		{
                // detect an old client version
                if(err.toLowerCase().contains("invalid client version")) {
                    fragment.startActivity(new Intent(fragment.appContext, ForceUpdateActivity.class));

                    fragment.getActivity().finish();
                    fragment.getActivity().sendBroadcast(new Intent(WindowUtils.TERMINATE_ACTION));
                } else {
                    Toast.makeText(fragment.appContext, err, Toast.LENGTH_LONG).show();
                }
            }
    		else {
    			Toast.makeText(fragment.appContext, R.string.error_login_failed, Toast.LENGTH_SHORT).show();
    		}    		
    	}
    	else
    	{
    		try {
                JSONObject response = json.optJSONObject("data");
                // the response holds the messaging keys, so only its arrival is logged
                Log.d(MessengerFragment.TAG, "messenger response received");
                // getJSONObject and getString throw JSONException for missing keys. That jumps to
                // the catch below and skips every later save and both service starts. The refresh
                // and logout steps after the catch still run.
                JSONObject response_channels = response.getJSONObject("channels");

                for (final PubnubChannel channel : PubnubChannel.values()) 
                {            
                	// The push channel is skipped here because its entry is an object keyed by
                	// partner uuid, read further down.
                	if (channel != PubnubChannel.PUSH_CHANNEL) {
                    	// A channel whose key is missing gets "" as its name.
                    	channel.channelName = response_channels.optString(channel.settingKey);
                	}
                }
                
                String twyxtChannelsJson = response_channels.toString();
                TwyxtPrefs.setChannels(fragment.appContext, twyxtChannelsJson);

                JSONObject response_keys = response.getJSONObject("keys");
                // The secret, publish and subscribe keys are required. The auth and cipher keys
                // default to "".
                String secretKey= response_keys.getString("secretKey");
                String publishKey= response_keys.getString("publishKey");
                String subscribeKey= response_keys.getString("subscribeKey");
                String authKey= response_keys.optString("authKey");
                String cipherKey= response_keys.optString("cipherKey");
                String uuid = "";
                String partnerId = "";
                String displayName = "";
                JSONObject response_settings = response.getJSONObject("settings");
                JSONObject response_user = response_settings.getJSONObject("user");
                
                String isConfirmed = "";   
                // Each user field defaults to "" when absent. partner_confirmed is read as a
                // string for the "1" check below.
                if (response_user.has("uuid")) {
                    uuid= response_user.getString("uuid");
                }
                if (response_user.has("partner_uuid")) {
                    partnerId= response_user.optString("partner_uuid");
                }
                if (response_user.has("displayname")) {
                    displayName= response_user.optString("displayname");
                }
                if (response_user.has("partner_confirmed")) {
                    isConfirmed = response_user.getString("partner_confirmed");
                }
                // commit writes synchronously, so the values are stored before the services below
                // start. The partner uuid is not stored here; TwyxtPrefs stores it below.
                SharedPreferences prefs = fragment.appContext.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
                prefs.edit().putString("secretKey", secretKey).
                    putString("publishKey", publishKey).
                    putString("subscribeKey", subscribeKey).
                    putString("authKey", authKey).
                    putString("cipherKey", cipherKey).
                    putString("uuid", uuid).
                    putString("displayName", displayName).commit();

                // Example: if the push entry maps the partner's uuid to a name, that name becomes
                // the push channel and is saved. Without the entry, the channel and its pref keep
                // their earlier values.
                JSONObject response_push_channel = response_channels.optJSONObject(PubnubChannel.PUSH_CHANNEL.settingKey);

                if (response_push_channel!=null)
                {
                    PubnubChannel.PUSH_CHANNEL.channelName = response_push_channel.optString(partnerId);                      
                    TwyxtPrefs.setPushChannel(fragment.appContext, PubnubChannel.PUSH_CHANNEL.channelName);
                }

                // The profile is built from the whole data object. Only the exact string "1" marks
                // the partner confirmed; anything else, including absence, sets false.
                UserProfile profile = new UserProfile(response);
                fragment.appContext.setProfile(profile);

                if ("1".equals(isConfirmed)) {
                	fragment.appContext.getProfile().setPartnerConfirmed(true);
                }
                else
                {
                    fragment.appContext.getProfile().setPartnerConfirmed(false);
                }
                TwyxtPrefs.setUserUuid(fragment.appContext, uuid);
                TwyxtPrefs.setPartnerUuid(fragment.appContext, partnerId);
                TwyxtPrefs.setUserDisplayName(fragment.appContext, displayName);
                
                JSONObject response_settings_tmp = response.getJSONObject("settings");
                JSONObject response_shared=response_settings_tmp.optJSONObject("shared");
                // The shared block is optional. When present, couple_id goes into a static field
                // on MessengerFragment and into prefs.
                if (response_shared!=null) {
                    MessengerFragment.coupleId=response_shared.optString("couple_id");
                    TwyxtPrefs.setCoupleId(fragment.appContext, MessengerFragment.coupleId);
                    String twyxt_key=response_shared.optString("twyxt_key");
                    JSONObject twyxt_key_json;
                    // twyxt_key holds JSON nested as a string. A parse error is only printed, and
                    // the salt and key prefs keep their old values.
                    try {
                        twyxt_key_json=new JSONObject(twyxt_key);
                        String encSalt=twyxt_key_json.optString("salt");
                        String encKey=twyxt_key_json.optString("key");
                        prefs.edit().putString("encSalt", encSalt).
                        putString("encKey", encKey).commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                            
                }

                final Bundle credentials = new Bundle();
                credentials.putString("secretKey", secretKey);
                credentials.putString("publishKey", publishKey);
                credentials.putString("subscribeKey", subscribeKey);
                credentials.putString("authKey", authKey);
                credentials.putString("cipherKey", cipherKey);
                credentials.putString("uuid", uuid);
                credentials.putString("displayName", displayName);

                // Both services are started with no extras, after the prefs above have been
                // committed.
                Intent i = new Intent(fragment.appContext, PubnubService.class);
                fragment.getActivity().startService(i);

                Intent j = new Intent(fragment.appContext, ConnectionManagerService.class);
                fragment.getActivity().startService(j);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs whenever status is 1, even if parsing failed in the try block.
            if (refreshOnSuccess) fragment.sendUnpartneredMessages();
            // On logout it resets untwyxtShown, clears the stored partner uuid and has the home
            // activity handle the unpartnered state.
            if (logoutOnSuccess) {
                fragment.untwyxtShown=false;
                TwyxtPrefs.setPartnerUuid(fragment.getActivity(),"");
            
                ((LifeOfTwo) fragment.getActivity().getApplicationContext())
            			.getHomeActivity().handleUnpartnered();
            }
        }
    }

    @Override
    public void onFinish() {
        progressDialog.cancel();
        super.onFinish();            	
    }
}
