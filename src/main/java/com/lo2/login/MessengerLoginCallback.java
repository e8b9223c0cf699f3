/*
 * Completes login by handling the messenger settings reply. Any status other than 1 leads either
 * to ForceUpdateActivity or to an error toast, followed by resetLoginState(1). On success, the
 * data object sets the PubnubChannel names and stores keys, user ids and settings in preferences
 * and in a UserProfile on the application object. It also fetches purchases when shared settings
 * exist, starts PubnubService and ConnectionManagerService, subscribes channels, opens
 * HomeActivity and finishes the login screen. finishRequest runs after onFailure and after the
 * normal and JSON-error paths of onSuccess.
 */
package com.lo2.login;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.lo2.base.LifeOfTwo;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.fragments.MessengerFragment;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;
import com.lo2.profile.UserProfile;
import com.lo2.pubnub.ConnectionManagerService;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

import org.json.JSONException;
import org.json.JSONObject;

class MessengerLoginCallback extends com.loopj.android.http.AsyncHttpResponseHandler {
    final LoginActivity activity;
    /**
     * Selects the waiting indicator: a progress dialog when true, otherwise the splash screen,
     * which finishRequest hides.
     */
    final boolean showProgress;
    /**
     * The email and password are kept so fetchMessengerSettings can reuse them for the purchases
     * request.
     */
    final String email;
    final String password;
    /**
     * This value is forwarded to HomeActivity as extra_boolean_is_sign_up.
     */
    final boolean isSignUp;

    MessengerLoginCallback(LoginActivity activity, boolean showProgress, String email, String password, boolean isSignUp) {
        this.activity = activity;
        this.showProgress = showProgress;
        this.email = email;
        this.password = password;
        this.isSignUp = isSignUp;
    }

    @Override
    public void onStart() {
        if (showProgress) {
            activity.progressDialog = ProgressDialog.show(activity, null,
                    activity.getString(R.string.please_wait));
            Log.v(LoginActivity.TAG, LoginActivity.TAG + " " + email);
        }
        super.onStart();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers,
                                 byte[] responseBody, Throwable error) {
        Toast.makeText(activity, R.string.error_login_failed, Toast.LENGTH_SHORT)
                .show();
        // No dialog exists when showProgress was false, hence the null and showing checks.
        if (activity.progressDialog != null
                && activity.progressDialog.isShowing())
            activity.progressDialog.cancel();
        activity.resetLoginState(1);
        finishRequest();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        JSONObject data;
        try {
            JSONObject json_response = new JSONObject(new String(response));
            // optInt returns 0 when status is missing or not numeric, so such replies take the
            // error branch.
            if (json_response.optInt("status") != 1) {
                String error = json_response.optString("error");
                String errorCode = json_response.optString("error_code");
                // INVALID_VERSION opens ForceUpdateActivity and finishes this screen;
                // resetLoginState(1) still runs afterwards.
                if(errorCode.equals("INVALID_VERSION")) {
                    Intent forceUpdateIntent = new Intent(activity, ForceUpdateActivity.class);
                    activity.startActivity(forceUpdateIntent);
                    activity.finish();
                } else if(!error.equals("")) {
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, R.string.error_login_failed, Toast.LENGTH_SHORT).show();
                }
                activity.resetLoginState(1);
            } else {
                try {
                    data = json_response.optJSONObject("data");
                    Log.d(LoginActivity.TAG, "messenger response received");
                    JSONObject channelObject = data.getJSONObject("channels");
                    // Each channel except PUSH_CHANNEL takes its name from the field under its
                    // settingKey, and a missing field gives an empty name. These names live on the
                    // shared enum constants, so every later reader sees them.
                    for(PubnubChannel chan : PubnubChannel.values()) {
                        if(chan != PubnubChannel.PUSH_CHANNEL) {
                            chan.channelName = channelObject.optString(chan.settingKey);
                        }
                    }

                    activity.prefs.edit().putString("channels", channelObject.toString())
                            .commit();

                    JSONObject keys = data.getJSONObject("keys");
                    // getString makes secretKey, publishKey and subscribeKey mandatory: if one is
                    // missing, login ends in the inner catch. authKey and cipherKey fall back to
                    // empty strings.
                    String secretKey = keys.getString("secretKey");
                    String publishKey = keys.getString("publishKey");
                    String subscribeKey = keys.getString("subscribeKey");

                    String authKey = keys.optString("authKey");
                    String cipherKey = keys.optString("cipherKey");

                    JSONObject settings = data.getJSONObject("settings");
                    JSONObject user = settings.getJSONObject("user");

                    // Each of these user fields falls back to an empty string when absent.
                    String userUUID;
                    if (user.has("uuid")) {
                        userUUID = user.getString("uuid");
                    } else {
                        userUUID = "";
                    }

                    String partnerUUID;
                    if (user.has("partner_uuid")) {
                        partnerUUID = user.optString("partner_uuid");
                    } else {
                        partnerUUID = "";
                    }

                    String displayname;
                    if (user.has("displayname")) {
                        displayname = user.optString("displayname");
                    } else {
                        displayname = "";
                    }

                    String partner_confirmed;
                    if (user.has("partner_confirmed")) {
                        partner_confirmed = user.getString("partner_confirmed");
                    } else {
                        partner_confirmed = "";
                    }

                    // The SPU channel is looked up under the user's own UUID. For example, with
                    // pushChannels {"u1":"c1"} and userUUID "u1" it becomes "c1"; with no
                    // pushChannels object, or no entry for the UUID, it is empty.
                    JSONObject pushChannels = channelObject.optJSONObject("pushChannels");
                    final String newSPUChannel = pushChannels != null ? pushChannels.optString(userUUID, "") : "";
                    TwyxtPrefs.setSpuUserChannel(activity, newSPUChannel);

                    // All key and identity values go into one edit, so they are committed
                    // together.
                    activity.prefs.edit().putString("secretKey", secretKey)
                            .putString("publishKey", publishKey)
                            .putString("subscribeKey", subscribeKey)
                            .putString("authKey", authKey)
                            .putString("cipherKey", cipherKey)
                            .putString("uuid", userUUID)
                            .putString("displayName", displayname).commit();

                    // The push channel is keyed by the partner's UUID
                    JSONObject pushChannelJson = channelObject.optJSONObject(PubnubChannel.PUSH_CHANNEL.settingKey);

                    // Without this object PUSH_CHANNEL keeps its earlier name and nothing new is
                    // stored.
                    if(pushChannelJson != null) {
                        PubnubChannel.PUSH_CHANNEL.channelName = pushChannelJson.optString(partnerUUID);
                        TwyxtPrefs.setPushChannel(activity, PubnubChannel.PUSH_CHANNEL.channelName);
                    }

                    // The profile is built from the whole data object and set on the application
                    // object before the steps below read it back through getProfile.
                    UserProfile profile = new UserProfile(data);
                    ((LifeOfTwo) activity.getApplicationContext()).setProfile(profile);

                    Log.d(LoginActivity.TAG, "Settings string received");

                    // A null mood leaves any previously stored currentMood unchanged.
                    if(profile.getCurrentMood() != null) {
                        activity.prefs.edit().putString("currentMood", profile.getCurrentMood()).commit();
                    }

                    applySettingsToPreferences(profile);

                    // Only the exact string "1" counts as confirmed; an absent field reads as the
                    // empty string and gives false.
                    if ("1".equals(partner_confirmed)) {
                        ((LifeOfTwo) activity.getApplicationContext()).getProfile().setPartnerConfirmed(true);
                    } else {
                        ((LifeOfTwo) activity.getApplicationContext()).getProfile().setPartnerConfirmed(false);
                    }

                    // This overwrites the userUUID that the Facebook or Google callback stored
                    // with the value from this settings reply.
                    activity.prefs.edit()
                            .putString("userUUID", userUUID)
                            .putString("partnerUUID", partnerUUID)
                            .putString("userDisplayName", displayname)
                            .commit();




                    // Shared settings are optional; without them no couple id, salt, key or
                    // purchase fetch is handled.
                    JSONObject sharedSettings = data.getJSONObject("settings").optJSONObject("shared");
                    if(sharedSettings != null)
                    {
                        // coupleId is a static field on MessengerFragment, so it holds the value
                        // before any fragment instance exists; a missing couple_id gives an empty
                        // string.
                        MessengerFragment.coupleId = sharedSettings.optString("couple_id");
                        activity.prefs.edit().putString("coupleId", MessengerFragment.coupleId).commit();

                        // The value is parsed directly as JSON text below, with no decoding step
                        // first.
                        String keyJsonBase64 = sharedSettings.optString("twyxt_key");

                        // The key field holds a JSON object with salt and key
                        try {

                            JSONObject keyJson = new JSONObject(keyJsonBase64);

                            String salt = keyJson.optString("salt");
                            String key = keyJson.optString("key");

                            activity.prefs.edit().putString("encSalt", salt).putString("encKey", key  ).commit();
                        } catch (JSONException e) {
                            // A malformed value only skips storing salt and key; login continues
                            // and purchases are still fetched.
                            e.printStackTrace();
                        }


                        fetchMessengerSettings();
                    }

                    // The static splash flag is cleared before the services start and HomeActivity
                    // opens.
                    LoginActivity.setSplashVisible(false);
                    Intent intent = new Intent(activity, PubnubService.class);
                    activity.startService(intent);

                    Intent intent2 = new Intent(activity, ConnectionManagerService.class);
                    activity.startService(intent2);

                    // Subscription runs after the channel names above are set and after both
                    // services are started.
                    activity.subscribeChannels();


                    // Stores fragment_messenger as the fragment number for the next screen.
                    TwyxtPrefs.setFragmentNumber(activity, "fragment_messenger");

                    Intent intentLoginSuccess = new Intent(activity, HomeActivity.class);

                    intentLoginSuccess.putExtra("extra_boolean_is_sign_up", isSignUp);
                    // attachShareExtras receives the intent before launch, so the activity can add
                    // its own extras.
                    activity.attachShareExtras(intentLoginSuccess);

                    activity.startActivity(intentLoginSuccess);
                    // Finishing removes the login screen from the back stack.
                    activity.finish();
                } catch (JSONException e) {
                    // Values written before the failing field, such as channel names and stored
                    // keys, stay in place after the reset.
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.error_login_failed, Toast.LENGTH_SHORT).show();
                    activity.resetLoginState(1);
                }
            }
            finishRequest();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.error_login_failed, Toast.LENGTH_SHORT).show();
            activity.resetLoginState(1);
            finishRequest();
        }
    }

    /**
     * The request reuses the login email and password and reports to an ActivityLoginCallback
     * built around this callback.
     */
    private void fetchMessengerSettings() {
        TwyxtApi.retrievePurchases(email, password, new ActivityLoginCallback(this));
    }

    /**
     * The first name is written only when getName is non-null, but the stored value comes from
     * getSettingsFirstName.
     */
    private void applySettingsToPreferences(UserProfile profile) {
        if(profile.getName() != null) {
            TwyxtPrefs.setUserFirstName(activity, profile.getSettingsFirstName());
        }

        // These toggles go to the default shared preferences rather than through activity.prefs.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        defaultPrefs.edit().putBoolean("settingsTogglePasscode", profile.isPasscodeOn()).commit();
        defaultPrefs.edit().putBoolean("settingsHiRes", profile.isPhotoUploadHiRes()).commit();
        defaultPrefs.edit().putBoolean("settingsShowPushMsg", profile.isPushAsTextOn()).commit();
        defaultPrefs.edit().putBoolean("settingsInAppSounds", profile.isAppSoundsOn()).commit();
        defaultPrefs.edit().putBoolean("shouldPushAsText", profile.isPushAsText()).commit();

        Log.d(LoginActivity.TAG, "Settings response: " + profile.isPasscodeOn() + " "
                + profile.isPushAsTextOn() + " " + profile.isPushAsText() + " "
                + profile.isAppSoundsOn());
    }

    /**
     * Called from onFailure and onSuccess. With showProgress it cancels the dialog from onStart;
     * otherwise it hides the splash screen. It then calls super.onFinish directly.
     */
    private void finishRequest() {
        if (showProgress) {
            activity.progressDialog.cancel();
        } else {
            activity.hideSplashScreen();
        }
        super.onFinish();
    }
}
