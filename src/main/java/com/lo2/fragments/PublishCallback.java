/*
 * Response handler for the push request that keeps a reference to the sending MessageSendHandler.
 */
package com.lo2.fragments;

class PublishCallback extends com.loopj.android.http.JsonHttpResponseHandler {
    final MessageSendHandler handler;

    PublishCallback(MessageSendHandler handler) {
        super();
        this.handler = handler;
    }
}
