/*
 * Stand-in for com.google.android.gms.common.api.Result of Google Play services (8.x API).
 * Play services are not served here; sign-in, places and maps run on plain stand-ins.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
