package com.lo2.network;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.CountDownLatch;

/**
 * Keeps the body of the events reply for the CalendarFetchTask that waits on done.
 */
class CalendarFetchResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
	final CountDownLatch done = new CountDownLatch(1);
	byte[] body;

	/** The task waits on its own thread, which has no looper: the reply is handled on the pool thread. */
	CalendarFetchResponseHandler() {
		super(true);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		body = responseBody;
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		body = null;
	}

	@Override
	public void onFinish() {
		done.countDown();
	}
}
