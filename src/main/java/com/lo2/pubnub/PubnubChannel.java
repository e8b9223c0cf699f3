/*
 * Names the channel roles. settingKey is the fixed key each role is built with. channelName is a
 * mutable field this enum never assigns, so it is null unless set from outside; PubnubReceiver
 * checks it for null before unsubscribing.
 */
package com.lo2.pubnub;

public enum PubnubChannel {
    NOTIF_CHANNEL("notificationChannel"),
    XMPP_ARCHIVE_CHANNEL("xmppArchiveChannel"),
    SYSTEM_CHANNEL("systemChannel"),
    MESSAGING_CHANNEL("messagingChannel"),
    ARCHIVE_INSERT_CHANNEL("archiveInsertChannel"),
    ARCHIVE_UPDATE_CHANNEL("archiveUpdateChannel"),
    PRESENCE_CHANNEL("presenceChannel"),
    PUSH_CHANNEL("pushChannels");

    public String channelName;
    public final String settingKey;

    private PubnubChannel(String key) {
        settingKey = key;
    }
}
