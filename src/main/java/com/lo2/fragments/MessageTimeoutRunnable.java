/*
 * Delayed check on a sent chat message: if the stored copy still has SENDING status when this
 * runs, it is marked UNSENT and the list is refreshed.
 */
package com.lo2.fragments;

import android.util.Log;

import com.lo2.message.MessageStatus;
import com.lo2.e.message.ChatMessage;

class MessageTimeoutRunnable implements Runnable {
    private final ChatMessage sentMessage;
    final MessageSendHandler handler;

    MessageTimeoutRunnable(MessageSendHandler handler, ChatMessage sentMessage) {
        this.handler = handler;
        this.sentMessage = sentMessage;
    }

    @Override
    public void run() {
        Log.v("statuss", "*" + handler.fragment.chatStore.getMessageById(sentMessage.getMessageId()).getStatus());
        // Status is read from chatStore by id, not from the captured object, so updates stored
        // after sending are seen.
        if (handler.fragment.chatStore.getMessageById(sentMessage.getMessageId()).getStatus() == MessageStatus.SENDING) {
            Log.v("statuss", "updating msg to FAIL (internal timeout)");
            handler.fragment.chatStore.updateMessageStatus(sentMessage.getMessageId(), MessageStatus.UNSENT);
            handler.fragment.messageAdapter.refresh();
        }
    }
}
