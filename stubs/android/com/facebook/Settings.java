/*
 * Stand-in for com.facebook.Settings of the Facebook Android SDK 3.x (see Session). The
 * stand-in logs nothing, so the logging behaviours are taken and dropped.
 */
package com.facebook;

public final class Settings {

    private Settings() {
    }

    public static final void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
