/*
 * Stand-in for com.google.android.gms.common.api.CommonStatusCodes of Google Play services (8.x
 * API): the status codes the stand-ins answer with.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int ERROR = 13;
}
