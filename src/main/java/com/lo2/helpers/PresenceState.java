package com.lo2.helpers;

/**
 * A parsed presence payload. status stays null when the payload carries no "typingStatus".
 */
public class PresenceState {
    public PresenceEvent event;
    public PresenceStatus status;

    public PresenceState() {
    }

    public PresenceStatus getStatus() {
        return status;
    }
}
