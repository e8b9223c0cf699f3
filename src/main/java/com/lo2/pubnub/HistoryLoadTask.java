/*
 * Runs history handling off the HTTP callback thread. doInBackground calls the owner's
 * handleHistory with the stored response on the AsyncTask worker thread, so the screens' message
 * methods are called from that background thread.
 */
package com.lo2.pubnub;

import android.os.AsyncTask;

import org.json.JSONObject;

        class HistoryLoadTask extends AsyncTask<Void, Void, Void> {
            final HistoryResponseHandler owner;
            final JSONObject response;

            HistoryLoadTask(HistoryResponseHandler owner, JSONObject response) {
                super();
                this.owner = owner;
                this.response = response;
            }

            @Override
            protected Void doInBackground(Void... params) {
                owner.handleHistory(response);

                return null;
            }
        }
