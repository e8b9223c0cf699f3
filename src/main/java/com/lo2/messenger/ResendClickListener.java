/*
 * Resends a message that is UNSENT or UNPARTNERED when its view is clicked, by running a
 * ResendMessageTask with the message id. The constructor accepts only chat, bomb, mood, ice and
 * sticker messages and throws for any other type.
 */
package com.lo2.messenger;

import android.util.Log;
import android.view.View;

import com.lo2.message.Message2;
import com.lo2.message.MessageStatus;
import com.lo2.message.MessageType;

class ResendClickListener implements View.OnClickListener {

    final Message2 message;
    final MessageType type;
    final MessengerAdapter owner;
    /**
     * Overwritten with the message content each time a resend starts.
     */
    String pendingText;

    public ResendClickListener(MessengerAdapter owner, Message2 message) {

        this.owner = owner;
        this.message = message;
        this.type = message.getType();

        // Checked once at construction, so an unsupported type fails when the listener is built
        // rather than on a later click.
        if (message.getType() != MessageType.CHAT && message.getType() != MessageType.BOMB && message.getType() != MessageType.MOOD && message.getType() != MessageType.ICE
                && message.getType() != MessageType.STICKER) {
            throw new IllegalArgumentException("Expects either a ChatMessage, a BombMessage, an IceMessage, MoodMessage, or a StickerMessage");
        }
    }

    @Override
    public synchronized void onClick(View v) {

        MessageStatus statusEnum = message.getStatus();
        // Clicks on a message with any other status have no effect.
        if (statusEnum == MessageStatus.UNSENT || statusEnum == MessageStatus.UNPARTNERED) {

            pendingText = message.getContent();
            Log.d(MessengerAdapter.TAG, "Resending message " + message.getMessageId());

            String messageId = message.getMessageId();

            // A new task is made for each qualifying click and given this listener along with the
            // message id.
            ResendMessageTask task = new ResendMessageTask(this, messageId);
            task.execute();
        }
    }
}
