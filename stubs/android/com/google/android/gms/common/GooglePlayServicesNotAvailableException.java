/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesNotAvailableException of Google
 * Play services (8.x API). The stand-ins never throw it; the place picker declares it.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
