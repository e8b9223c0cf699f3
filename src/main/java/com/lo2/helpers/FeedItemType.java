package com.lo2.helpers;

/**
 * The kind of a payload. MessageCodec.parseMessageType maps the payload's "type" onto it, and
 * senders put its name() into the "payloadType" extra, which receivers read back with valueOf.
 */
public enum FeedItemType {
    CHAT,
    PHOTO,
    MOOD,
    STATUS,
    CALENDAR,
    BOMB,
    BOMB_RECEIPT,
    ICE,
    PROFILE,
    TODO,
    SYSTEM,
    SPANK,
    KISS,
    SMOOCH,
    FAVORITE,
    DELETE,
    RECEIPT,
    PRESENCE,
    PARTNERING,
    STICKER,
    ADMIN,
    UNTWYXT,
    PURCHASE,
    LOCATION
}
