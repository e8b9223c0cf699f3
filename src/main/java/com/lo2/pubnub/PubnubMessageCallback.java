/*
 * Handles each message arriving on a subscribed channel. It parses the type, carries out admin
 * commands and drops messages not meant for this user. For ICE messages it switches the app's
 * refreshing flag. It then posts a MessageEventRunnable to the home screen's UI thread when that
 * screen exists, and broadcasts the raw message under ACTION_SUBSCRIBE for any other listeners. A
 * background-only branch reads the sender name, settings and message text by type.
 */
package com.lo2.pubnub;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pubnub.api.Callback;
import com.lo2.base.BaseActivity;
import com.lo2.base.LifeOfTwo;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.helpers.AddressResolver;
import com.lo2.helpers.AdminCommand;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.login.ForceUpdateActivity;
import com.lo2.login.LoginActivity;
import com.lo2.e.message.IceAction;
import com.lo2.e.message.IceMessage;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;

import org.json.JSONException;
import org.json.JSONObject;

class PubnubMessageCallback extends Callback {
    final PubnubService service;

    PubnubMessageCallback(PubnubService service) {
    	super();
    	this.service = service;
    }

    @Override
    public void successCallback(String channel, Object message) {
        try {
            JSONObject messageOBJ = new JSONObject(message.toString());
            String partnerId = TwyxtPrefs.getPartnerUuid(service.getApplicationContext());
            String from = messageOBJ.optString("sender");
            FeedItemType msgType = MessageCodec.parseMessageType(message.toString());

            // Admin messages are not filtered by sender. After the command runs, they still
            // continue to the runnable and the broadcast below.
            if (msgType == FeedItemType.ADMIN) {
                AdminCommand cmd = MessageCodec.parseAdminType(message.toString());
                // An unrecognised command gives null and nothing is done here, but the message
                // still reaches the broadcast.
                if (cmd != null) {
                    SharedPreferences pref = service.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();

                    switch (cmd) {
                        case LOGOUT:
                            // commit writes synchronously, so the logged-out flag is stored before
                            // the terminate broadcast goes out and the login screen starts.
                            editor.putBoolean("loggedin", false).commit();
                            // FLAG_ACTIVITY_NEW_TASK is required because a service has no task of
                            // its own to start an activity into.
                            service.sendBroadcast(new Intent(BaseActivity.terminateAction));
                            service.startActivity(new Intent(service, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            break;
                        case FORCE_UPDATE:
                            service.sendBroadcast(new Intent(BaseActivity.terminateAction));
                            service.startActivity(new Intent(service, ForceUpdateActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            break;
                    }
                }
            }
            else if (msgType == FeedItemType.PARTNERING) {
                // A partnering message is kept only when its lo2.partner field equals this user's
                // uuid. A missing lo2 object throws JSONException, which ends handling with
                // nothing broadcast.
                String partner = messageOBJ.getJSONObject("lo2").optString("partner");
				if (!TwyxtPrefs.getUserUuid(service.getApplicationContext()).equals(partner))
					return;
            }
            else if (!from.equals(partnerId))
                return;

            // ICE sets and THAW clears the app-wide refreshing flag; other actions leave it
            // unchanged.
            if (msgType == FeedItemType.ICE) {
                IceMessage ice = MessageCodec.parseIceMessage(message.toString());
                LifeOfTwo app = (LifeOfTwo) service.getApplicationContext();
                IceAction action = ice.getAction();

                if (action == IceAction.ICE)
                    app.setRefreshing(true);
                else if (action == IceAction.THAW)
                    app.setRefreshing(false);
            }

            HomeActivity mainActivity = ((LifeOfTwo) service.getApplicationContext()).getHomeActivity();
            //Handle event
            if (mainActivity != null) {
                // The runnable is posted rather than run, so database writes and badge changes
                // happen on the UI thread after this callback returns.
                mainActivity.runOnUiThread(new MessageEventRunnable(this, msgType, message));
            }

            //Send intent
            Intent msgIntent = new Intent();
            msgIntent.setAction(PubnubService.ACTION_SUBSCRIBE);
            msgIntent.putExtra("jsonBody", message.toString());
            msgIntent.putExtra("fromArchive", false);
            // A message whose type could not be parsed is still broadcast, only without a
            // payloadType extra.
            if (msgType != null)
                msgIntent.putExtra("payloadType", msgType.name());
            // Broadcast the received intent
            service.sendBroadcast(msgIntent);

            SharedPreferences pref = service.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
            String senderName = pref.getString("partnerDisplayName", "Partner");

            // inForeground is a static flag on ConnectionManagerService. This branch runs when the
            // app is in the background or no home screen is registered.
            if (!ConnectionManagerService.inForeground || mainActivity == null) {
                String type = messageOBJ.optString("type");
                if (type.equals("chat") || type.equals("bomb")) {
                    SharedPreferences counterPref = PreferenceManager.getDefaultSharedPreferences(service);
                    boolean showMessage = counterPref.getBoolean("settingsShowPushMsg", false);
                    service.getString(R.string.push_message, senderName);
                    if (type.equals("bomb"))
                        service.getString(R.string.push_urgent, senderName);
                    if (showMessage) {
                        JSONObject lo2 = messageOBJ.getJSONObject("lo2");
                        // isEncrypted is accepted either as boolean true or as the integer 1,
                        // because optBoolean alone would not treat 1 as true.
                        if (messageOBJ.optBoolean("isEncrypted") || messageOBJ.optInt("isEncrypted") == 1)
                            AddressResolver.decryptValue(service, lo2.optString("message"));
                        else
                            lo2.optString("message");
                    }
                }
                else if (type.equals("mood") || type.equals("sticker")) {
                    String content = service.getString(R.string.push_message, senderName);
                } else if (type.equals("spank")) {
                    String content = service.getString(R.string.push_spank, senderName);
                } else if (type.equals("calendar")) {
                    String content = service.getString(R.string.push_calendar, senderName);
                } else if (type.equals("todo")) {
                    String content = service.getString(R.string.push_list, senderName);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
