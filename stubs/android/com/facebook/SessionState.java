/*
 * Stand-in for com.facebook.SessionState of the Facebook Android SDK 3.x (see Session): the
 * states a stand-in session goes through.
 */
package com.facebook;

public enum SessionState {
    CREATED(false, false),
    CREATED_TOKEN_LOADED(false, false),
    OPENING(false, false),
    OPENED(true, false),
    CLOSED(false, true);

    private final boolean opened;
    private final boolean closed;

    SessionState(boolean opened, boolean closed) {
        this.opened = opened;
        this.closed = closed;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return closed;
    }
}
