package com.lo2.helpers;

/**
 * The "presenceStatus" of a presence payload, sent by name and read back with valueOf.
 */
public enum PresenceEvent {
    JOIN
}
