/*
 * Reports the outcome of one publish to the rest of the app. configure stores the context, message
 * id, payload type and body. The success or error callback then sends them out as a broadcast with
 * fromArchive false. Only callbacks for the current messaging channel name broadcast; calls for
 * any other channel do nothing.
 */
package com.lo2.pubnub;

import android.content.Context;
import android.content.Intent;

import com.pubnub.api.PubnubError;
import com.pubnub.api.Callback;

class ChannelBroadcastCallback extends Callback {
    private Context context;
    private String msgId;
    private String payloadType;
    private String jsonBody;

    ChannelBroadcastCallback() {
        super();
    }

    /**
     * Must run before either callback fires, since both callbacks use the stored context; returns
     * this so it can be chained where the callback is created.
     */
    public ChannelBroadcastCallback configure(Context context, String msgId, String payloadType, String jsonBody) {
        this.context = context;
        this.msgId = msgId;
        this.payloadType = payloadType;
        this.jsonBody = jsonBody;
        return this;
    }

    @Override
    public void successCallback(String channel, Object message) {
        if (channel.equals(PubnubChannel.MESSAGING_CHANNEL.channelName)) {
            context.sendBroadcast(new Intent(PubnubService.ACTION_CALLBACK_SUCCESS)
                    .putExtra("msgId", msgId)
                    .putExtra("payloadType", payloadType)
                    .putExtra("jsonBody", jsonBody)
                    .putExtra("fromArchive", false));
        }
    }

    @Override
    public void errorCallback(String channel, PubnubError message) {
        // Carries the same extras as success and differs only in the action, so a receiver can
        // match a failure to its outgoing message by msgId.
        if (channel.equals(PubnubChannel.MESSAGING_CHANNEL.channelName)) {
            context.sendBroadcast(new Intent(PubnubService.ACTION_CALLBACK_FAIL)
                    .putExtra("msgId", msgId)
                    .putExtra("payloadType", payloadType)
                    .putExtra("jsonBody", jsonBody)
                    .putExtra("fromArchive", false));
        }
    }
}
