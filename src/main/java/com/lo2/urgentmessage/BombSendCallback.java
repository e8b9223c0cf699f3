/*
 * Handles the HTTP response to the send request started by BombActivity.sendBombMessage, acting on
 * the activity it holds. The async HTTP library calls onFinish after either outcome, and it
 * dismisses the activity's progress dialog. A failure shows a toast and leaves the compose view as
 * it is. On success it switches the activity to its sent view and publishes the message, through a
 * broadcast to the publish service, on the messaging and archive-insert channels. It then requests
 * a push notification through BombPushCallback, stores the published message locally with SENT
 * status, and asks the messenger to refresh.
 */
package com.lo2.urgentmessage;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lo2.base.AppConfig;
import com.lo2.helpers.AddressResolver;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.helpers.StringUtils;
import com.lo2.message.MessageStatus;
import com.lo2.message.MessageType;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.database.ChatDatabase;

import org.json.JSONObject;

class BombSendCallback extends JsonHttpResponseHandler {
    final BombActivity activity;
    final String message;

    BombSendCallback(BombActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onFinish() {
        // Relies on BombActivity having assigned progressDialog before issuing the request.
        this.activity.progressDialog.dismiss();
        super.onFinish();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                  JSONObject errorResponse) {
        Toast.makeText(this.activity, "There was an error. Please try again.", Toast.LENGTH_LONG)
                .show();
        super.onFailure(statusCode, headers, throwable, errorResponse);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        this.activity.showSentState();
        this.activity.hideKeyboard(this.activity.messageField);

        String senderUUID = this.activity.preferences.getString("userUUID", "");

        String sendMessage = message;
        // When AppConfig.debugEnabled is set, the text goes through AddressResolver.encryptValue.
        // A null result falls back to the original message and clears the global flag, so later
        // sends skip this step.
        if (AppConfig.debugEnabled) {
            sendMessage = AddressResolver.encryptValue(this.activity.app, message);
            if (sendMessage == null) {
                sendMessage = message;
                AppConfig.debugEnabled = false;
            }
        }

        // Reads activity.selectedAddresses at response time. It no longer contains the addresses
        // excluded when send was pressed.
        String bombMessageString = MessageCodec.buildBombMessage(sendMessage, null,
                this.activity.selectedAddresses, false, false, senderUUID);

        // publishChannel is an array here, so one broadcast targets both channels. The receipt in
        // BombActivity passes a single channel name instead.
        this.activity.sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH).putExtra("jsonBody",
                bombMessageString).putExtra("payloadType", FeedItemType.BOMB.name()).putExtra("publishChannel",
                new String[]{PubnubChannel.MESSAGING_CHANNEL.channelName, PubnubChannel.ARCHIVE_INSERT_CHANNEL.channelName}));

        String senderFirstName = TwyxtPrefs.getUserFirstNameOrDefault(this.activity);

        // The push payload carries message type BOMB, the URL-encoded string resource and the
        // sender's first name, or TwyxtPrefs' default when none is set.
        String pushMessageString = MessageCodec.buildPushNotificationSimple(
                MessageType.BOMB, StringUtils.urlEncode(this.activity.getString(R.string.push_urgent)),
                senderFirstName, this.activity.getApplicationContext());

        BombPushCallback pushResponseHandler = new BombPushCallback(this);
        String userEmail = TwyxtPrefs.getUserEmail(this.activity);
        String accessToken = TwyxtPrefs.getAccessToken(this.activity);

        TwyxtApi.sendPush(userEmail, accessToken, pushMessageString, PubnubChannel.PUSH_CHANNEL.channelName,
                pushResponseHandler);

        // Store the sent message locally
        ChatDatabase.newInstance(this.activity).addMessage(MessageCodec.parseBombMessage(bombMessageString,
                MessageStatus.SENT, this.activity.app));

        this.activity.sendBroadcast(new Intent(PubnubService.ACTION_REFRESH_MESSENGER));
        com.flurry.android.FlurryAgent.logEvent("URGENT_MESSAGE");
        super.onSuccess(statusCode, headers, response);
    }

}
