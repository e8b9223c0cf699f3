package com.lo2.helpers;

/**
 * The "typingStatus" of a presence payload, sent by name and read back with valueOf.
 */
public enum PresenceStatus {
    TYPING,
    IDLE
}
