/*
 * Stand-in for com.facebook.TokenCachingStrategy of the Facebook Android SDK 3.x (see Session).
 * Only the type is named (Session.restoreSession takes one; the app passes null).
 */
package com.facebook;

public abstract class TokenCachingStrategy {
}
