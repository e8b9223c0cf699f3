/*
 * Handles send requests posted as Messages carrying a Bundle. It builds a chat payload from the
 * reply text and the fragment's photo fields, stores a local copy and refreshes the list. Unless
 * the profile reports the user as unpartnered, it also broadcasts the payload to PubnubService for
 * publishing and sends a push through TwyxtApi. It reads and clears shared photo state on
 * MessengerFragment, and the photoProcessing flag decides whether that state is kept. A failed
 * photo upload short-circuits the whole send.
 */
package com.lo2.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import com.lo2.network.TwyxtApi;
import com.lo2.base.AppConfig;
import com.lo2.message.MessageStatus;
import com.lo2.message.MessageType;
import com.lo2.e.message.ChatMessage;
import com.lo2.photos.PhotoGalleryActivity;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;
import com.lo2.helpers.AddressResolver;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;

class MessageSendHandler extends Handler {
    final MessengerFragment fragment;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates it, so
     * this must be built on a thread that has a looper.
     */
    MessageSendHandler(MessengerFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        // The progress bar stays visible while a photo is still processing, but its progress is
        // reset on every message.
        if (!fragment.photoProcessing) {
            fragment.progressBar.setVisibility(View.GONE);
        }
        fragment.progressBar.setProgress(0);

        // Bundle keys are message, photoUploadFailed and withPhoto; absent booleans read as false,
        // so a bundle carrying only message is sent as plain text.
        Bundle b = msg.getData();
        String plainText = b.getString("message");
        boolean photoUploadFailed = b.getBoolean("photoUploadFailed");

        // On a failed upload nothing is sent: non-blank text goes back into the reply field and
        // all four photo fields are cleared.
        if (photoUploadFailed) {
            if (!plainText.trim().equals("")) {
                fragment.replyField.setText(plainText);
            }
            fragment.photoUri = null;
            fragment.photoUrl = null;
            fragment.photoPath = null;
            fragment.photoName = null;
            return;
        }

        Log.v(MessengerFragment.TAG, "Sending text to partner");
        Log.v(MessengerFragment.TAG, "Replying to thread id: " + fragment.threadId);

        // Joins secretKey and photoSize with an underscore, e.g. secretKey k and photoSize 1024
        // give k_1024; it is used only for photo payloads.
        String aesKey = fragment.secretKey + "_" + fragment.photoSize;
        boolean withPhoto = b.getBoolean("withPhoto");
        String sender = TwyxtPrefs.getUserUuid(fragment.getActivity());

        // When debugEnabled is on, the text is replaced by encryptValue's result and the time is
        // logged; a null result switches debugEnabled off globally for later sends and leaves this
        // text unchanged.
        if (AppConfig.debugEnabled) {
            long benchStart = System.currentTimeMillis();
            String encryptedPlainText = AddressResolver.encryptValue(fragment.appContext, plainText);
            if (encryptedPlainText == null) {
                AppConfig.debugEnabled = false;
            } else {
                plainText = encryptedPlainText;
            }
            Log.v("benchmark", "encrypt: " + (System.currentTimeMillis() - benchStart) + " ms");
        }

        String payload;
        if (withPhoto) {
            payload = MessageCodec.buildChatMessage(plainText, fragment.photoUrl, fragment.photoPath, fragment.photoName, aesKey, sender);
        } else {
            payload = MessageCodec.buildTextChatMessage(plainText, sender);
        }

        // Status becomes UNPARTNERED only when a profile exists and reports not partnered, so a
        // null profile still counts as sendable.
        MessageStatus status = MessageStatus.SENDING;
        if (fragment.appContext.getProfile() != null && !fragment.appContext.getProfile().isPartnered()) {
            status = MessageStatus.UNPARTNERED;
        }

        // The local copy is parsed back from the same payload that will be published, so stored
        // and sent content match.
        ChatMessage sentMessage = MessageCodec.parseChatMessage(fragment.getActivity(), payload, status);
        Log.i(MessengerFragment.TAG, payload);

        if (sentMessage != null) {
            Log.i(MessengerFragment.TAG, sentMessage.toString());
            fragment.chatStore.addMessage(sentMessage);
            Log.v("status", "adding msg");
            // Unpartnered messages are never published, so they get no timeout; a null mainHandler
            // also skips it.
            if (status != MessageStatus.UNPARTNERED && MessengerFragment.mainHandler != null) {
                // Marks the message as unsent if it is still sending after 30 seconds
                MessengerFragment.mainHandler.postDelayed(new MessageTimeoutRunnable(this, sentMessage), DateUtils.MINUTE_IN_MILLIS / 2);
            }
        }

        fragment.messageAdapter.refresh();

        // Contacts are refetched once per new gallery upload, and the static flag is cleared so
        // later sends do not refetch.
        if (fragment.photoUrl != null && PhotoGalleryActivity.hasNewPhotoUpload) {
            fragment.fetchContacts();
            PhotoGalleryActivity.hasNewPhotoUpload = false;
        }

        // Photo state is cleared after a photo send only when no processing is pending; during
        // processing it is kept for that upload.
        if (!fragment.photoProcessing && withPhoto) {
            fragment.photoPath = null;
            fragment.photoName = null;
            fragment.photoUri = null;
            fragment.photoUrl = null;
            fragment.appContext.setCameraUri((Uri) null);
            fragment.showPhotoPreview(null);
        }

        if (!withPhoto) {
            fragment.replyField.setText("");
        }

        // Publishing goes through a broadcast to PubnubService carrying the payload, message id,
        // CHAT type and two channels: messaging and archive insert.
        if (status != MessageStatus.UNPARTNERED && sentMessage != null) {
            fragment.getActivity().sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH)
                    .putExtra("jsonBody", payload)
                    .putExtra("msgId", sentMessage.getMessageId())
                    .putExtra("payloadType", FeedItemType.CHAT.name())
                    .putExtra("publishChannel", new String[] {
                            PubnubChannel.MESSAGING_CHANNEL.channelName,
                            PubnubChannel.ARCHIVE_INSERT_CHANNEL.channelName
                    }));

            // The push text is cut to at most 50 characters: a 120-character message yields its
            // first 50, while a 12-character one is kept whole.
            String shortText = sentMessage.getText().toString()
                    .substring(0, Math.min(sentMessage.getText().toString().length(), 50));
            String pushMessage = MessageCodec.buildPushNotificationSimple(MessageType.CHAT,
                    shortText,
                    TwyxtPrefs.getUserFirstNameOrDefault(fragment.getActivity()),
                    fragment.appContext);
            // The push uses the fragment's secretKey and accessKey on the push channel, and the
            // response goes to PublishCallback.
            TwyxtApi.sendPush(fragment.secretKey,
                    fragment.accessKey,
                    pushMessage,
                    PubnubChannel.PUSH_CHANNEL.channelName,
                    new PublishCallback(this));
        }
    }
}
