/*
 * Stand-in for com.google.android.gms.common.api.PendingResult of Google Play services (8.x API).
 * The stand-ins answer at once (see PendingResults).
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {

    public abstract R await();

    public abstract R await(long time, TimeUnit units);

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
