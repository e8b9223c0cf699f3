/*
 * Stand-in for com.facebook.LoggingBehavior of the Facebook Android SDK 3.x. The SDK signs in
 * against Facebook's servers, which cannot be reached here, so the app runs on plain stand-ins
 * of the SDK classes it uses. Only the value the app names is kept.
 */
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
