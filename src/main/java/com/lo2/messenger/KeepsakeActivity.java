/*
 * Shows the keepsake history in the shared messenger layout, with the input bar and tabs hidden.
 * Each resume resets the start timestamp to the current corrected time and broadcasts a KEEPSAKE
 * history request to the publishing service. Pull-to-refresh requests again from the first listed
 * message's timestamp. The activity registers itself with the application object in onCreate and
 * removes itself in onDestroy. Entries arrive in handleHistory, which parses each by type into the
 * adapter. historyRequested allows one pending request at a time; handleHistory, onFinished and
 * onHistoryDone clear it and stop the spinner.
 */
package com.lo2.messenger;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.lo2.base.BaseActivity;
import com.lo2.base.HeaderType;
import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.DateHelper;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.helpers.ViewUtils;
import com.lo2.message.Message2;
import com.lo2.message.MessageStatus;
import com.lo2.network.CalendarTaskCallback;
import com.lo2.photos.PhotoItem;
import com.lo2.pubnub.HistoryType;
import com.lo2.pubnub.PubnubService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeepsakeActivity extends BaseActivity implements CalendarTaskCallback {
    private static final String tag = KeepsakeActivity.class.getSimpleName();
    private ListView conversationList;
    private LifeOfTwo app;
    MessengerAdapter adapter;
    /**
     * Set in onResume and never reset, so after the first resume every non-empty batch replaces
     * the list instead of adding to it.
     */
    boolean resumed;
    SwipeRefreshLayout swipeRefresh;

    private boolean initialized = false;

    private boolean historyRequested = false;

    /**
     * The start sent with each history request: the current time on resume, the first listed
     * message's timestamp on pull-to-refresh, and afterwards the last shown entry of the latest
     * batch.
     */
    private long lastTimestamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setHeaderType(HeaderType.NO_PLUS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.messenger);
        ViewUtils.applyStatusBarTint(this, R.color.red, true);
        app = (LifeOfTwo)getApplicationContext();

        // The shared layout is reused read-only: the compose bar and tabs are hidden.
        findViewById(R.id.bottom).setVisibility(View.GONE);
        findViewById(R.id.tabs).setVisibility(View.GONE);

        conversationList = (ListView)findViewById(R.id.conversationListView);
        adapter = new MessengerAdapter(this, conversationList);
        conversationList.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        swipeRefresh.setColorScheme(android.R.color.holo_red_dark, android.R.color.holo_red_light,
                android.R.color.holo_red_dark, android.R.color.holo_red_light);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                int rank = adapter.getCount();

                // With an empty list there is no timestamp to start from, so the refresh is
                // cancelled with a toast instead of sending a request.
                if(rank == 0) {
                    swipeRefresh.setRefreshing(false);
                    showToast("No messages yet");
                }
                else {

                    // Example: if the first listed message has timestamp T, the request asks for
                    // history starting at T.
                    Message2 first = (Message2)adapter.getItem(0);
                    lastTimestamp = first.getTimestamp();
                    requestHistory();
                    // The spinner is switched on even if requestHistory sent nothing because a
                    // request was already pending; it stops when that pending request ends.
                    swipeRefresh.setRefreshing(true);
                    showToast("Loading Keepsake...");
                }
            }
        });

        app.setKeepsakeActivity(this);

        findViewById(R.id.empty_keepsake).setVisibility(View.VISIBLE);
    }

    public void refreshPhotos() {
        ArrayList<PhotoItem> photos = app.getPhotos();

        if(photos != null) {
            for(PhotoItem photo : photos) {
            }
        }
        adapter.notifyDataSetChanged();
    }

    final void requestHistory() {

        // At most one history request is pending at a time. handleHistory, onFinished and
        // onHistoryDone clear the flag. Until one of them runs, later refreshes send nothing.
        if(!historyRequested) {
            //request history
            historyRequested = true;
            sendBroadcast(new Intent(PubnubService.ACTION_HISTORY)
                    .putExtra("historyType", HistoryType.KEEPSAKE.name())
                    .putExtra("start", lastTimestamp)
            );
        }
    }

    public void handleHistory(JSONArray history) {
        // A null or empty batch leaves the current list untouched.
        if(history != null && history.length() > 0 && resumed) {
            adapter.clear();
        }
        final int length = history.length();

        for (int i = 0; i < length; i++) {
            try {
                    Message2 message = null;
                    JSONObject obj = history.getJSONObject(i);
                    // Each entry is parsed once for its type and then again by the type's parser.
                    // Chat and photo entries are marked SENT; bomb, spank, kiss, smooch and mood
                    // entries are marked READ.
                    FeedItemType type = MessageCodec.parseMessageType(obj.toString());

                    if(type == null) {
                        // An entry with no recognisable type is logged and skipped; a JSON error
                        // on one entry is printed and the loop moves on.
                        Log.e(tag, "NULL PAYLOAD: " + obj.toString());
                    }
                    else {
                        switch(type) {
                            case CHAT:
                            case PHOTO:
                                message = MessageCodec.parseChatMessage(this, obj.toString(), MessageStatus.SENT);
                                break;
                            case BOMB:
                                message = MessageCodec.parseBombMessage(obj.toString(), MessageStatus.READ, this);
                                break;
                            case SPANK:
                                message = MessageCodec.parseSpankMessage(obj.toString(), MessageStatus.READ);
                                break;
                            case KISS:
                            case SMOOCH:
                                message = MessageCodec.parseKissMessage(obj.toString(), MessageStatus.READ);
                                break;
                            case MOOD:
                                message = MessageCodec.parseMoodMessage(obj.toString(), MessageStatus.READ, this);
                                break;
                        }

                        adapter.addMessage(message);
                        // After the loop this holds the timestamp of the last shown entry in the
                        // batch; types outside the switch leave message null and are skipped.
                        if (message != null) lastTimestamp = message.getTimestamp();
                    }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Passes the raw batch length, which counts entries that were skipped.
        adapter.refreshOnUiThread(history.length());
        historyRequested = false;
        // The spinner is reached through runOnUiThread, so this works on whichever thread delivers
        // the batch.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onFinished() {
        // A failed request shows the generic error, clears the pending flag so the next refresh
        // can send, and stops the spinner.
        showToast(getString(R.string.error_generic));

        historyRequested = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onProgress(int progress) {
    }

    public void onClickOutsideKeyboard(View v){}

    @Override
    protected void onChatMessage(Intent intent) {
    }

    @Override
    protected void onPartnerStatusChanged(Intent intent) {}

    @Override
    protected void onPartnerEventReceived(Intent intent) {}

    @Override
    protected void onSyncRequested(Intent intent) {}

    public void onHistoryDone() {
        historyRequested = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((LifeOfTwo)getApplicationContext()).setCurrentActivity(this);
        overridePendingTransition(0,0);

        // Every resume restarts from the time given by DateHelper.getCorrectedTime, discarding the
        // position reached by earlier batches.
        lastTimestamp = DateHelper.getCorrectedTime();

        requestHistory();
        // The spinner and toast start even when an earlier request is still pending and
        // requestHistory sends nothing.
        swipeRefresh.setRefreshing(true);
        showToast("Loading Keepsake...");
        refreshPhotos();
        resumed = true;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the base teardown.
        app.setKeepsakeActivity(null);
        super.onDestroy();
    }


}
