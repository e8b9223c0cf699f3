/*
 * Routes an HTTP history response to the screen that asked for it, chosen by the HistoryType given
 * at construction. Success starts a HistoryLoadTask, which calls back into handleHistory on a
 * worker thread. Failure notifies the matching screen directly. onFinish then tells that screen
 * history is done. Because the load task is asynchronous, this notice can arrive before the
 * messages do. Each screen is looked up from the application object at call time and skipped when
 * it is null.
 */
package com.lo2.pubnub;

import cz.msebera.android.httpclient.Header;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lo2.base.LifeOfTwo;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.KeepsakeActivity;
import com.lo2.messenger.MessagesOfTheDayActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HistoryResponseHandler extends JsonHttpResponseHandler {
    final PubnubService service;
    final HistoryType historyType;

    HistoryResponseHandler(PubnubService service, HistoryType historyType) {
    	super();
    	this.service = service;
    	this.historyType = historyType;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
        // Guarded because the failure may carry no parsed JSON body.
        if (response != null) {
            if (response.optInt("status") != 1) {
            }
            Log.v(PubnubService.TAG, "get messages error: " + response.toString());
        }

        // A MESSENGER failure is reported to the service rather than to a screen; the other two
        // types end the screen's loading through onFinished.
        switch (historyType) {
        case MESSENGER:
            service.updateMessengerOnline(-1);
            break;
        case MESSAGES_OF_DAY:
            MessagesOfTheDayActivity motd = ((LifeOfTwo) service.getApplicationContext()).getMessagesOfTheDayActivity();
            if (motd != null)
                motd.onFinished();
            break;
        case KEEPSAKE:
            KeepsakeActivity keepsake = ((LifeOfTwo) service.getApplicationContext()).getKeepsakeActivity();
            if (keepsake != null)
                keepsake.onFinished();
            break;
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Parsing and handing over the data run on the AsyncTask thread instead of the HTTP
        // callback thread.
        new HistoryLoadTask(this, response).execute();
    }

    @Override
    public void onFinish() {
        switch (historyType) {
        case MESSENGER:
            HomeActivity home = ((LifeOfTwo) service.getApplicationContext()).getHomeActivity();
            if (home != null)
                home.onHistoryDone();
            break;
        case MESSAGES_OF_DAY:
            MessagesOfTheDayActivity motd = ((LifeOfTwo) service.getApplicationContext()).getMessagesOfTheDayActivity();
            if (motd != null)
                motd.onHistoryDone();
            break;
        case KEEPSAKE:
            KeepsakeActivity keepsake = ((LifeOfTwo) service.getApplicationContext()).getKeepsakeActivity();
            if (keepsake != null)
                keepsake.onHistoryDone();
            break;
        }
        // Runs after the per-type notices, so the base class's finish handling still takes place.
        super.onFinish();
    }

    /**
     * Expects the messages under "data". If "data" is missing or is not an array, a JSONException
     * is thrown and printed, and no screen receives anything. lastTimelogTime is a static shared
     * with PubnubService, so each "timelog" line shows milliseconds since the previous stamped
     * step, for example from step 3 to step 4.
     */
    void handleHistory(JSONObject response) {
        Log.v("timelog", "3-" + (System.currentTimeMillis() - PubnubService.lastTimelogTime));
        PubnubService.lastTimelogTime = System.currentTimeMillis();

        Log.v(PubnubService.TAG + "History4", response.toString());
        try {
            JSONArray history = response.getJSONArray("data");
            if (history.length() > 0)
                history.length();

            // Each type passes the same array to a different screen method: addMessages,
            // handleMessages or handleHistory.
            switch (historyType) {
            case MESSENGER:
                HomeActivity home = ((LifeOfTwo) service.getApplicationContext()).getHomeActivity();
                if (home != null) {
                    Log.v("timelog", "4-" + (System.currentTimeMillis() - PubnubService.lastTimelogTime));
                    PubnubService.lastTimelogTime = System.currentTimeMillis();
                    home.addMessages(history);
                }
                break;
            case MESSAGES_OF_DAY:
                MessagesOfTheDayActivity motd = ((LifeOfTwo) service.getApplicationContext()).getMessagesOfTheDayActivity();
                if (motd != null)
                    motd.handleMessages(history);
                break;
            case KEEPSAKE:
                KeepsakeActivity keepsake = ((LifeOfTwo) service.getApplicationContext()).getKeepsakeActivity();
                if (keepsake != null)
                    keepsake.handleHistory(history);
                break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
