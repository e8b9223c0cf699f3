/*
 * Receives the service's control broadcasts and turns each action into a PubNub operation on the
 * PubnubService it was built with. Publish requests become one PublishTask per target channel.
 * Presence on and off change subscriptions and the static presenceEnabled flag. Typing and idle
 * publish a presence message on the notification channel. History requests choose start, end and
 * limit by HistoryType and call fetchMessages.
 */
package com.lo2.pubnub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.lo2.identity.TwyxtPrefs;
import com.lo2.helpers.DateHelper;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.helpers.PresenceEvent;
import com.lo2.helpers.PresenceStatus;

public class PubnubReceiver extends BroadcastReceiver {
    final PubnubService service;

	public PubnubReceiver(PubnubService service) {
		super();
        this.service = service;
	}

	@Override
	public void onReceive(Context ctx, Intent inpIntent) {
		Log.v(PubnubService.TAG, "PubnubPublisher onReceive:" + inpIntent.getAction());
        if (inpIntent.getAction().equals(PubnubService.ACTION_PUBLISH)) {
            String msgId = inpIntent.getStringExtra("msgId");
            String jsonBody = inpIntent.getStringExtra("jsonBody");
            String payloadType = inpIntent.getStringExtra("payloadType");
            String publishChannel = inpIntent.getStringExtra("publishChannel");
            // The "publishChannel" extra is read both as a string and as a string array. Only the
            // getter that matches the stored type returns non-null, so a publish goes either to
            // one channel or to each array entry.
            String[] publishChannels =
                    inpIntent.getStringArrayExtra("publishChannel");

            if (publishChannel != null) {
                publishToChannel(jsonBody, payloadType, publishChannel, msgId);
            }

            if (publishChannels != null) {
                for (String channel : publishChannels)
                    publishToChannel(jsonBody, payloadType, channel, msgId);
            }
        }
        else if (inpIntent.getAction().equals(PubnubService.ACTION_SET_USER_OFFLINE)) {
            // Guarded by presenceEnabled, so repeated offline broadcasts do nothing after the
            // first. The presence channel is left both for presence events and for messages, and
            // then the timeouts are reapplied.
            if (PubnubService.pubnub != null && ConnectionManagerService.presenceEnabled) {
                Log.v("presence", "ACTION_SET_USER_OFFLINE");
                if (PubnubChannel.PRESENCE_CHANNEL.channelName != null) {
                    PubnubService.pubnub.unsubscribePresence(PubnubChannel.PRESENCE_CHANNEL.channelName);
                    PubnubService.pubnub.unsubscribe(PubnubChannel.PRESENCE_CHANNEL.channelName);
                }
                ConnectionManagerService.presenceEnabled = false;
                service.applyPresenceTimeouts();
            }
        }
        else if (inpIntent.getAction().equals(PubnubService.ACTION_SET_USER_ONLINE)) {
            // Mirrors the offline case. The flag is set first, then presence is subscribed,
            // occupancy is requested, channels are resubscribed and presence settings are applied,
            // in that order.
            if (PubnubService.pubnub != null && !ConnectionManagerService.presenceEnabled) {
                Log.v("presence", "ACTION_SET_USER_ONLINE");
                ConnectionManagerService.presenceEnabled = true;
                service.subscribePresence();
                service.requestHereNow();
                service.subscribeChannels();
                service.applyPresenceSettings();
            }
        }
        else if (inpIntent.getAction().equals(PubnubService.ACTION_SET_USER_TYPING)) {
            sendPresence(PresenceStatus.TYPING);
        }
        else if (inpIntent.getAction().equals(PubnubService.ACTION_SET_USER_IDLE)) {
            sendPresence(PresenceStatus.IDLE);
        }
        else if (inpIntent.getAction().equals(PubnubService.ACTION_HISTORY)) {
            HistoryType historyType = HistoryType.MESSENGER;
            String historyTypeStr = inpIntent.getStringExtra("historyType");

            if (historyTypeStr != null) {
                // valueOf throws IllegalArgumentException for a name that is not a HistoryType
                // constant; a missing extra keeps MESSENGER.
                historyType = HistoryType.valueOf(historyTypeStr);
            }

            switch (historyType) {
            case MESSENGER:
                // The first MESSENGER fetch fixes reconnectTimestamp at the corrected current
                // time. Later fetches reuse that same start, always with no end and a limit of 30.
                if (PubnubService.reconnectTimestamp == 0)
                    PubnubService.reconnectTimestamp = DateHelper.getCorrectedTime();

                service.fetchMessages(PubnubService.reconnectTimestamp, null, 30, HistoryType.MESSENGER);
                break;
            case MESSAGES_OF_DAY:
                long start = inpIntent.getLongExtra("start", DateHelper.getCorrectedTime());
                long end = inpIntent.getLongExtra("end", 0);

                Long startTS = start;
                // An end of 0, the default, means no end bound and is passed as null. For example,
                // start 1000 and end 0 give fetchMessages(1000, null, 30, MESSAGES_OF_DAY).
                Long endTS = end != 0 ? Long.valueOf(end) : null;
                int limit = 30;

                service.fetchMessages(startTS, endTS, limit, HistoryType.MESSAGES_OF_DAY);
                break;
            case KEEPSAKE:
                Log.v(PubnubService.TAG, "KEEPSAKE!!!!");

                // KEEPSAKE reads end, but the fetch is always called with a null end, so only
                // start and the limit of 30 are passed.
                start = inpIntent.getLongExtra("start", DateHelper.getCorrectedTime());
                end = inpIntent.getLongExtra("end", 0);

                startTS = start;
                endTS = null;
                limit = 30;

                service.fetchMessages(startTS, endTS, limit, HistoryType.KEEPSAKE);
                break;
            }
        }
	}

    /**
     * Typing and idle are both sent as a JOIN event carrying the user's uuid, an empty string and
     * the service's presenceTimeout, published with a null msgId.
     */
    private void sendPresence(PresenceStatus status) {
        String uuid = TwyxtPrefs.getUserUuid(service.getApplicationContext());
        String fullMsg = MessageCodec.buildPresenceMessage(PresenceEvent.JOIN, status,
                uuid, "", PubnubService.presenceTimeout);
        publishToChannel(fullMsg, FeedItemType.PRESENCE.name(), PubnubChannel.NOTIF_CHANNEL.channelName, null);
    }

    private void publishToChannel(String json, String type, String channel, String msgId) {
        PublishTask publishTask = new PublishTask(service);
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
        // is used there to let publishes overlap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            publishTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json, type,
                    channel, msgId);
        } else {
            publishTask.execute(json, type, channel, msgId);
        }
    }
}
