/*
 * Runs one publish off the main thread. The parameters are positional: JSON body, payload type,
 * channel and message id, in the order PubnubReceiver.publishToChannel passes them. A body that is
 * not a JSON object is printed and dropped, and the task returns true in every case.
 */
package com.lo2.pubnub;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

class PublishTask extends AsyncTask<String, Void, Boolean> {
    final PubnubService service;

    PublishTask(PubnubService service) {
    	super();
    	this.service = service;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String json = params[0];
        String type = params[1];
        String channel = params[2];
        String msgId = params[3];

        try {
            PubnubService.publishMessage(service, channel, new JSONObject(json), msgId, type, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }
}
