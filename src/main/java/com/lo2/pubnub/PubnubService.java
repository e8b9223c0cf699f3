/*
 * Owns the app's one PubNub client, kept in a static field, and the receivers that drive it.
 * onCreate registers PubnubReceiver for publish, presence-state and history actions, takes a
 * partial wake lock and schedules the keep-alive restart. onStartCommand loads keys and channel
 * names from the "Twyxt" preferences and calls setupPubnub. setupPubnub rebuilds the client,
 * requests here-now and subscribes the messaging, notification and system channels. Per-instance
 * callback objects handle replies and write shared static state such as pubnubConnected and
 * serverTimeOffset. onDestroy undoes the registrations, releases the lock and shuts the client
 * down.
 */
package com.lo2.pubnub;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.pubnub.api.PubnubException;
import com.lo2.base.LifeOfTwo;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that encapsulates all interaction with Pubnub.
 */
public class PubnubService extends Service {

    static final String TAG = PubnubService.class.getSimpleName();
    /**
     * Each action is the class's toString plus a suffix, for example "class
     * com.lo2.pubnub.PubnubService.PUBLISH".
     */
    public static final String ACTION_SUBSCRIBE = PubnubService.class + ".SUBSCRIBE";
    public static final String ACTION_PUBLISH = PubnubService.class + ".PUBLISH";
    public static final String ACTION_HISTORY = PubnubService.class + ".HISTORY";
    public static final String ACTION_CALLBACK_SUCCESS = PubnubService.class + ".CALLBACK_SUCCESS";
    public static final String ACTION_CALLBACK_FAIL = PubnubService.class + ".CALLBACK_FAIL";
    public static final String ACTION_REFRESH_MESSENGER = PubnubService.class + ".REFRESH_MESSENGER";

    public static final String ACTION_SET_USER_ONLINE = PubnubService.class + ".SET_USER_ONLINE";
    public static final String ACTION_SET_USER_OFFLINE = PubnubService.class + ".SET_USER_OFFLINE";
    public static final String ACTION_SET_USER_TYPING = PubnubService.class + ".SET_USER_TYPING";
    public static final String ACTION_SET_USER_IDLE = PubnubService.class + ".SET_USER_IDLE";
    /**
     * On API levels below 33, senders of the registered actions must hold this permission.
     */
    static final String ACTION_PERMISSION = "com.lo2.messenger.permission.PUBNUB_ACTION";

    /**
     * Shared with publishMessage and StubPubnubClient. It is null before the first setup and after
     * onDestroy.
     */
    static com.pubnub.api.Pubnub pubnub;

    public static Boolean onlineFlag = null;
    public static boolean connected = false;

    private String publishKey;
    private String subscribeKey;
    private String secretKey;
    private String uuid;
    private String authKey;
    private String cipherKey;
    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
    private com.pubnub.api.Callback presenceCallback = new PresenceCallback(this);
    private com.pubnub.api.Callback hereNowCallback = new HereNowCallback(this);
    private com.pubnub.api.Callback syncTimeCallback = new SyncTimeCallback(this);
    private com.pubnub.api.Callback messageCallback = new PubnubMessageCallback(this);
    private PubnubReceiver actionReceiver;
    private PowerManager.WakeLock wakeLock;
    /**
     * Lets setupPubnub, which runs on every full start, register the connectivity receiver only
     * once. It also lets onDestroy unregister only what was registered.
     */
    private boolean connectivityRegistered = false;

    /**
     * Set in onCreate. Together with a non-null client, it lets an alarm-triggered start return
     * early.
     */
    private static boolean serviceRunning = false;
    /**
     * Starts at 3, but applyPresenceSettings replaces it with 10 during setup.
     */
    static int presenceTimeout = 3;
    static int subscribeRetries = 0;

    /**
     * Zeroed by ConnectivityReceiver when the network comes back.
     */
    public static long reconnectTimestamp = 0;

    /**
     * Written by SyncTimeCallback in 100-nanosecond ticks: the server timetoken minus local
     * milliseconds × 10000.
     */
    public static long serverTimeOffset = 0;
    public static boolean pubnubConnected = false;

    /**
     * Baseline for the millisecond deltas logged under "timelog" in fetchMessages.
     */
    public static long lastTimelogTime = System.currentTimeMillis();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand called");

        // The intent is null when the system restarts this sticky service, so such a restart
        // always takes the full setup path.
        if (intent != null && intent.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false)) {
            Log.d(TAG, "onStartCommand after ALARM_RESTART_SERVICE_DIED");

            // Already set up, so it only re-arms the keep-alive and keeps the current client and
            // subscriptions.
            if (serviceRunning && pubnub != null) {
                Log.d(TAG, "Service already running - return immediately...");
                scheduleRestart();
                return START_STICKY;
            }
        }

        SharedPreferences prefs = getSharedPreferences("Twyxt", MODE_PRIVATE);

        // Any key missing from preferences stays null and goes to the client as null.
        publishKey = prefs.getString("publishKey", null);
        subscribeKey = prefs.getString("subscribeKey", null);
        secretKey = prefs.getString("secretKey", null);
        uuid = prefs.getString("uuid", null);
        authKey = prefs.getString("authKey", null);
        cipherKey = prefs.getString("cipherKey", null);

        // Channel names are static enum state. They are loaded from the stored JSON only while the
        // messaging channel has no name in this process.
        if (PubnubChannel.MESSAGING_CHANNEL.channelName == null) {
            JSONObject json;
            try {
                String channelJson = prefs.getString("channels", null);
                if (channelJson != null) {
                    json = new JSONObject(channelJson);

                    for (PubnubChannel channel : PubnubChannel.values()) {
                        // push channel is stored separately
                        if (channel != PubnubChannel.PUSH_CHANNEL) {
                            // optString gives an empty string, not null, for a key missing from
                            // the JSON.
                            channel.channelName = json.optString(channel.settingKey);
                        }
                    }
                }
            } catch (JSONException e) {
                // Only the JSONObject constructor can throw here, so a malformed string leaves
                // every name unchanged.
                e.printStackTrace();
            }

        }

        if (PubnubChannel.PUSH_CHANNEL.channelName == null) {
            // push channel is stored separately from other channels
            PubnubChannel.PUSH_CHANNEL.channelName = prefs.getString("pushChannel", null);
        }

        // Reached on every start that did not return early, so each such start builds a new
        // client.
        setupPubnub();

        return START_STICKY;
    }

    private void setupPubnub() {
        // Stays false until PresenceCallback reports a connect for the new client.
        pubnubConnected = false;

        if (pubnub != null) {
            pubnub.shutdown();
        }

        // Each call replaces the static client. Any previous one is passed to shutdown() first.
        pubnub = new com.pubnub.api.Pubnub(publishKey, subscribeKey, secretKey, cipherKey, false);
        pubnub.setUUID(uuid);
        pubnub.setAuthKey(authKey);
        pubnub.setOrigin(getString(R.string.pubnub_origin));
        pubnub.setDomain(getString(R.string.pubnub_domain));
        pubnub.setCacheBusting(false);
        // Heartbeat values are applied before any subscribe call below.
        applyPresenceSettings();

        // Presence is only subscribed while the app is in the foreground. Here-now and the message
        // channels are always requested. presenceEnabled follows, so that ForegroundMonitorThread's
        // SET_USER_ONLINE subscribes presence once the app comes to the foreground.
        ConnectionManagerService.presenceEnabled = ConnectionManagerService.inForeground;
        if (ConnectionManagerService.inForeground) {
            subscribePresence();
        }

        requestHereNow();
        subscribeChannels();

        // Register to listen for networking events
        if (!connectivityRegistered) {
            IntentFilter connectFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, connectFilter);
            connectivityRegistered = true;
        }

    }

    /**
     * Registers presenceCallback for presence events on the channel and then subscribes the
     * channel itself with messageCallback. It does nothing when the presence channel has no name.
     */
    final void subscribePresence() {
        // Cleared until PresenceCallback reports a connect or reconnect.
        pubnubConnected = false;

        try {
            Log.v("presence", "Subscribing to presence channel: " + PubnubChannel.PRESENCE_CHANNEL.channelName);
            if (PubnubChannel.PRESENCE_CHANNEL.channelName != null) {
                pubnub.presence(PubnubChannel.PRESENCE_CHANNEL.channelName, presenceCallback);
                subscribeToChannels(new String[]{PubnubChannel.PRESENCE_CHANNEL.channelName});
            }

        } catch (PubnubException e) {
            e.printStackTrace();
        }
    }

    final void requestHereNow() {
        pubnub.hereNow(PubnubChannel.PRESENCE_CHANNEL.channelName, true, true, hereNowCallback);
    }

    final void subscribeChannels() {
        Log.v("presence", "initPubnub() - Subscribing to channels");
        String[] channels = {
                PubnubChannel.MESSAGING_CHANNEL.channelName,
                PubnubChannel.NOTIF_CHANNEL.channelName,
                PubnubChannel.SYSTEM_CHANNEL.channelName
        };

        // Names that were never loaded are passed as null entries.
        resubscribeChannels(channels);
    }

    private void resubscribeChannels(String[] channels) {
        // Asks for server time before subscribing, so serverTimeOffset is refreshed on every
        // resubscribe.
        requestServerTime();
        subscribeToChannels(channels);
    }

    private void requestServerTime() {
        if (pubnub != null) {
            pubnub.time(syncTimeCallback);
        }
    }

    private void subscribeToChannels(String[] channels) {
        if (pubnub != null) {
            try {
                // Any exception from the client is logged and swallowed. With no client, nothing
                // is subscribed.
                pubnub.subscribe(channels, messageCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void updateMessengerOnline(int status) {
        HomeActivity app = ((LifeOfTwo) getApplicationContext()).getHomeActivity();
        if (app != null) {
            // Status 0 pauses the messenger, and any other value resumes it. Nothing happens when
            // no home activity exists.
            app.setMessengerPaused(status == 0);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate called");

        actionReceiver = new PubnubReceiver(this);

        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(ACTION_PUBLISH);
        receiverFilter.addAction(ACTION_SET_USER_OFFLINE);
        receiverFilter.addAction(ACTION_SET_USER_ONLINE);
        receiverFilter.addAction(ACTION_SET_USER_TYPING);
        receiverFilter.addAction(ACTION_SET_USER_IDLE);
        receiverFilter.addAction(ACTION_HISTORY);
        // Registered once per service instance and unregistered in onDestroy. Not exported: only
        // this app's own broadcasts reach it (before API 33 through the manifest's signature
        // permission).
        if (Build.VERSION.SDK_INT >= 33) {
            // The receiver is not exported, so only this app's broadcasts reach it.
            registerReceiver(actionReceiver, receiverFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, receiverFilter, ACTION_PERMISSION, null);
        }

        PowerManager powerMgr = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Acquired with no timeout and held until onDestroy releases it.
        wakeLock.acquire();

        serviceRunning = true;

        scheduleRestart();

    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // Always registered in onCreate, so it is unregistered unconditionally.
        unregisterReceiver(actionReceiver);
        if (connectivityRegistered) {
            unregisterReceiver(connectivityReceiver);
            connectivityRegistered = false;
        }

        if (wakeLock != null) {
            wakeLock.release();
        }

        if (pubnub != null) {
            pubnub.shutdown();
            // Nulling the client makes StubPubnubClient.sendMessage return false and stops later
            // subscribe and history calls.
            pubnub = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Fetches archived messages through TwyxtApi with the stored email and access token, only
     * while a home activity exists. Otherwise nothing is fetched. HistoryResponseHandler receives
     * the reply with the history type.
     */
    final void fetchMessages(long start, Long end, int count, HistoryType type) {
        Log.v("timelog", "1-" + (System.currentTimeMillis() - lastTimelogTime));
        lastTimelogTime = System.currentTimeMillis();

        // fetch last n messages from message history
        SharedPreferences prefs = this.getSharedPreferences("Twyxt", MODE_PRIVATE);
        String email = prefs.getString("userLO2Email", null);
        String accessToken = prefs.getString("access_token", null);

        LifeOfTwo lifeOfTwo = (LifeOfTwo) getApplicationContext();
        HomeActivity homeActivity = lifeOfTwo.getHomeActivity();

        if (homeActivity != null) {
            Log.v("timelog", "2-" + (System.currentTimeMillis() - lastTimelogTime));
            lastTimelogTime = System.currentTimeMillis();
            // Only KEEPSAKE asks for favorite messages.
            boolean favorite = type == HistoryType.KEEPSAKE ? true : false;
            TwyxtApi.getArchivedMessages(email, accessToken, start, end, count, favorite, false, new HistoryResponseHandler(this, type));
        }
    }

    public static void publishMessage(Context context, String channel, JSONObject message, String from, String messageType, String originalMessage) {
        try {
            Log.v(TAG, "Publishing: " + messageType + " : " + originalMessage);

            // With no client this throws NullPointerException, which the catch logs, so nothing is
            // published.
            pubnub.publish(channel, message, new ChannelBroadcastCallback().configure(context, from, messageType, originalMessage));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void requestHistory(String channel, int count) {
        Log.i("MessageEvent", "History");

        // With no client, no history is requested.
        if (pubnub != null) {
            pubnub.history(channel, count, new HistoryCallback(this));
        }
    }

    /**
     * Sets a presence timeout of 10 as the heartbeat interval and a heartbeat of 15.
     * applyPresenceTimeouts sets the same values.
     */
    final void applyPresenceSettings() {
        presenceTimeout = 10;
        pubnub.setHeartbeatInterval(presenceTimeout);
        pubnub.setHeartbeat(15);
    }

    final void applyPresenceTimeouts() {
        presenceTimeout = 10;
        pubnub.setHeartbeatInterval(presenceTimeout);
        pubnub.setHeartbeat(15);
    }

    private void scheduleRestart() {
        // Below API 16 no keep-alive is scheduled.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            Intent restartServiceIntent = new Intent(PubnubService.this, PubnubService.class);
            restartServiceIntent.putExtra("ALARM_RESTART_SERVICE_DIED", true);

            AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Posts message 0 at once to AlarmKeepAliveHandler, along with the restart intent
            // flagged ALARM_RESTART_SERVICE_DIED.
            new AlarmKeepAliveHandler(this, restartServiceIntent, alarmService).sendEmptyMessageDelayed(0, 0L);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.v(TAG, "onTaskRemoved called");
    }
}
