/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services (GCM, 8.x
 * API). GCM is shut down and not served. register gives this app instance a registration id of
 * its own ("standin-gcm:<uuid>", the same for every call in one process); a push reaches the app
 * as the host would deliver it, as the GCM intent com.google.android.c2dm.intent.RECEIVE to
 * com.lo2.gcm.GcmBroadcastReceiver, and getMessageType reads that intent as the real one does.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging instance;

    private String registrationId;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        if (registrationId == null) {
            registrationId = "standin-gcm:" + UUID.randomUUID();
        }
        return registrationId;
    }

    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
