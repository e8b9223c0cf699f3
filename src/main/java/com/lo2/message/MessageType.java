package com.lo2.message;

/**
 * Constant order fixes the ordinal() values, so add new types at the end.
 */
public enum MessageType {
    BASE_MESSAGE,
    CALENDAR, // This is a calendar message.
    CHAT, // This is a chat message.
    MOOD, // This is a mood message
    ICE,
    BOMB,
    PROFILE, // A profile message
    TODO,
    SYSTEM,
    SPANK,
    SMOOCH,
    KISS,
    FAVORITE,
    DELETE,
    LOCATION,
    STICKER,
    PURCHASE;
}
