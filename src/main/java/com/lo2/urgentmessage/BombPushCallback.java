/*
 * Response handler for the push request sent after a successful send; it holds the originating
 * send callback.
 */
package com.lo2.urgentmessage;

import com.loopj.android.http.JsonHttpResponseHandler;

class BombPushCallback extends JsonHttpResponseHandler {

    final BombSendCallback callback;

    BombPushCallback(BombSendCallback callback) {
        this.callback = callback;
    }

}
