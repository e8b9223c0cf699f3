package com.lo2.messenger;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.lo2.base.LifeOfTwo;
import com.lo2.message.MessageStatus;
import com.lo2.profile.UserProfile;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

/**
 * Publishes a failed message again, with its stored JSON and id, to the messaging and archive
 * channels, as it was sent the first time. Without a partner the message stays local, as
 * MessageSendHandler keeps it.
 */
class ResendMessageTask extends AsyncTask<Void, Void, Void> {

    final ResendClickListener listener;
    final String messageId;

    ResendMessageTask(ResendClickListener listener, String messageId) {
        this.listener = listener;
        this.messageId = messageId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserProfile profile = ((LifeOfTwo) listener.owner.activity.getApplicationContext()).getProfile();
        if (profile != null && !profile.isPartnered()) {
            Log.d(MessengerAdapter.TAG, "Not resending " + messageId + ": no partner");
            return null;
        }
        listener.owner.store.updateMessageStatus(messageId, MessageStatus.SENDING);
        listener.owner.activity.sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH)
                .putExtra("jsonBody", listener.pendingText)
                .putExtra("msgId", messageId)
                .putExtra("payloadType", listener.type.name())
                .putExtra("publishChannel", new String[] {PubnubChannel.MESSAGING_CHANNEL.channelName,
                        PubnubChannel.ARCHIVE_INSERT_CHANNEL.channelName}));
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.owner.refresh();
    }
}
