/*
 * Stand-in for com.google.android.gms.common.api.Status of Google Play services (8.x API).
 */
package com.google.android.gms.common.api;

public final class Status implements Result {

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= CommonStatusCodes.SUCCESS;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        // Without a message this stub prints the number; the real Status prints the code's name,
        // such as SUCCESS.
        return "Status{statusCode=" + (statusMessage != null ? statusMessage : String.valueOf(statusCode))
                + ", resolution=null}";
    }
}
