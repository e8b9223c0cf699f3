package com.lo2.location;

import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * Passed to TwyxtApi.sendPush in sendLocation. It overrides nothing and only holds the activity.
 */
class PushSendCallback extends JsonHttpResponseHandler
{
	final LocationActivity activity;

	PushSendCallback(final LocationActivity activity)
	{
		this.activity = activity;
	}
}
