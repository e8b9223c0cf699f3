/*
 * Stand-in for com.google.android.gms.common.api.PendingResults of Google Play services (8.x API):
 * a result that is ready at once. As with the real one, a callback hears it on the main thread,
 * posted after setResultCallback returns.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public final class PendingResults {

    private PendingResults() {
    }

    public static <R extends Result> PendingResult<R> immediatePendingResult(R result) {
        return new ImmediatePendingResult<R>(result);
    }

    private static final class ImmediatePendingResult<R extends Result> extends PendingResult<R> {

        private final R result;

        ImmediatePendingResult(R result) {
            this.result = result;
        }

        @Override
        public R await() {
            return result;
        }

        @Override
        public R await(long time, TimeUnit units) {
            return result;
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            new Handler(Looper.getMainLooper()).post(new ResultDelivery<R>(callback, result));
        }
    }

    private static final class ResultDelivery<R extends Result> implements Runnable {

        private final ResultCallback<? super R> callback;
        private final R result;

        ResultDelivery(ResultCallback<? super R> callback, R result) {
            this.callback = callback;
            this.result = result;
        }

        @Override
        public void run() {
            callback.onResult(result);
        }
    }
}
