/*
 * Uses JsonHttpResponseHandler's default callbacks unchanged for sendPush replies.
 */
package com.lo2.helpers;

final class ResponseCallback extends com.loopj.android.http.JsonHttpResponseHandler {

}
