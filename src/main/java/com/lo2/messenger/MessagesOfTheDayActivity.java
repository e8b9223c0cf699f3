/*
 * Shows the messages of one calendar day, taken from the "date" extra, in the shared messenger
 * layout with the input bar and tabs hidden. onCreate turns that day into a start and end in
 * timetoken units and broadcasts a MESSAGES_OF_DAY history request with both bounds.
 * handleMessages parses the returned entries by type and adds them to the adapter. The activity
 * registers itself with the application object in onCreate and removes itself in onDestroy.
 */
package com.lo2.messenger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.lo2.pubnub.HistoryType;
import com.lo2.pubnub.PubnubService;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesOfTheDayActivity extends BaseActivity implements CalendarTaskCallback {
    private static final String tag = MessagesOfTheDayActivity.class.getSimpleName();
    /**
     * Static, so every instance shares it, and each onCreate replaces it.
     */
    private static Handler handler;
    private ListView conversationList;
    private LifeOfTwo app;
    MessengerAdapter adapter;
    SwipeRefreshLayout swipeRefresh;

    private long startTime;
    private long endTime;

    private boolean initialized = false;
    private boolean historyRequested = false;
    /**
     * Declared but never read in this class.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setHeaderType(HeaderType.BACK);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.messenger);
        ViewUtils.applyStatusBarTint(this, R.color.red, true);
        app = (LifeOfTwo)getApplicationContext();
        app.setMessagesOfTheDayActivity(this);
        handler = new Handler();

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
                // The spinner is turned on even when the guard in requestHistory drops the call.
                requestHistory();
                swipeRefresh.setRefreshing(true);
            }
        });

        //the history range covers the selected day, in timetoken units (1/10000 ms)
        startTime = DateHelper.toDisplayZone(DateHelper.startOfDay((Date)this.getIntent().getSerializableExtra("date"))).getTime() * 10000;
        // 864000000000 is one day: 86,400,000 ms × 10,000. Example: a day starting at epoch ms
        // 1,000 gives startTime 10,000,000 and endTime 864,010,000,000.
        endTime = startTime + 864000000000L;

        requestHistory();
        swipeRefresh.setRefreshing(true);
    }

    public void onClickBack(View v){
        finish();
    }

    /**
     * handleMessages does not clear historyRequested; only onHistoryDone does. Until that
     * happens, further requests are not sent.
     */
    final void requestHistory() {

        if(!historyRequested) {
            historyRequested = true;
            sendBroadcast(new Intent(PubnubService.ACTION_HISTORY)
                    .putExtra("historyType", HistoryType.MESSAGES_OF_DAY.name())
                    .putExtra("start", startTime)
                    .putExtra("end", endTime)
            );
        }
    }

    public void handleMessages(JSONArray messages) {
        final int length = messages.length();
        for (int i = 0; i < length; i++) {
            try {
                Message2 message = null;
                JSONObject obj = messages.getJSONObject(i);

                FeedItemType type = MessageCodec.parseMessageType(obj.toString());

                // Entries with a null type are skipped. Every recognised type here is marked SENT,
                // unlike the keepsake screen, which marks most types READ.
                if(type != null) {
                    switch(type) {
                        case CHAT:
                        case PHOTO:
                            message = MessageCodec.parseChatMessage(this, obj.toString(), MessageStatus.SENT);
                            break;
                        case BOMB:
                            message = MessageCodec.parseBombMessage(obj.toString(), MessageStatus.SENT, this);
                            break;
                        case SPANK:
                            message = MessageCodec.parseSpankMessage(obj.toString(), MessageStatus.SENT);
                            break;
                        case KISS:
                        case SMOOCH:
                            message = MessageCodec.parseKissMessage(obj.toString(), MessageStatus.SENT);
                            break;
                        case MOOD:
                            message = MessageCodec.parseMoodMessage(obj.toString(), MessageStatus.SENT, this);
                            break;
                    }

                    // Entries are added to the adapter; this method never clears it.
                    adapter.addMessage(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Passes the raw batch length, which counts skipped entries.
        adapter.refreshOnUiThread(messages.length());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onFinished() {
        // Only shows the generic error toast.
        showToast(getString(R.string.error_generic));
    }

    @Override
    public void onProgress(int amount) {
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
    protected void onResume() {
        super.onResume();
        overridePendingTransition(0,0);

        app.setCurrentActivity(this);
        // Both arguments are passed unchanged to the base class on every resume.
        openFragment(1, "current_view_calendar_messages");
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen directly, the same as the header back button.
        onClickBack(null);
    }


    public void onHistoryDone() {
        // Clears the pending flag so a pull-to-refresh can send a new request, and stops the
        // spinner on the UI thread.
        historyRequested = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onSyncRequested(Intent intent) {}

    @Override
    protected void onDestroy() {
        app.setMessagesOfTheDayActivity(null);
        super.onDestroy();
    }
}
