/*
 * Runs `PubnubService` under Robolectric with the real PubNub SDK against the local replacement
 * server, and checks subscribing, publishing, incoming message filtering, admin commands, partner
 * presence, history fetching and server time. `setUp` writes keys and per-test channel names into
 * the "Twyxt" preferences, clears the static channel names and flags, and registers a `Recorder`
 * for every broadcast action the tests wait for. `startService` must run after `setUp`; it returns
 * once the server counts this device on the messaging and presence channels. The partner's side is
 * played through raw REST calls made by `server` and `publish`. Every wait helper polls every 50
 * ms up to `WAIT_MS`, idling the main looper so the service's posted work runs.
 */
package com.lo2.pubnub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.lo2.base.BaseActivity;
import com.lo2.base.LifeOfTwo;
import com.lo2.database.ChatDatabase;
import com.lo2.e.message.ChatMessage;
import com.lo2.helpers.AdminCommand;
import com.lo2.helpers.MessageCodec;
import com.lo2.login.ForceUpdateActivity;
import com.lo2.login.LoginActivity;
import com.lo2.message.Message2;
import com.lo2.messenger.HomeActivity;

import localserver.LocalServers;
import localserver.PubnubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * PubnubService as the app starts it, with the real PubNub SDK against the local PubNub
 * replacement (localserver.PubnubServer). Each test has its own channels; the partner's side is
 * played through the replacement's REST protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class PubnubServiceTest {
    /**
     * This device's uuid; `PARTNER` is the only sender whose chats the service keeps.
     */
    private static final String ME = "me-uuid";
    private static final String PARTNER = "partner-uuid";
    private static final String BASE = "http://127.0.0.1:" + PubnubServer.PORT;
    /**
     * The upper bound of every polling loop in this class.
     */
    private static final long WAIT_MS = 15000;

    private Application app;
    private String messaging;
    private String notification;
    private String system;
    private String presence;
    private ServiceController<PubnubService> service;
    /**
     * Filled by `Recorder` and scanned by `awaitBroadcast`; it only grows, except where a test
     * clears it.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    /** Records the broadcasts the service sends to the screens. */
    private final class Recorder extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    }

    /** HomeActivity as the service finds it; records the history the service hands it. */
    public static class RecordingHome extends HomeActivity {
        /**
         * Written when the service hands over history and read by the test's polling loop, so
         * `volatile` makes the write visible across threads.
         */
        volatile JSONArray history;

        @Override
        public void addMessages(JSONArray messages) {
            // Keeps the array instead of displaying it.
            history = messages;
        }
    }

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
        app = RuntimeEnvironment.getApplication();
        // A hex suffix from `System.nanoTime` makes every channel name unique to this test, so
        // history and presence left by earlier tests cannot satisfy a wait; for example, "1a2b"
        // gives "messaging_1a2b".
        String id = Long.toHexString(System.nanoTime());
        messaging = "messaging_" + id;
        notification = "notification_" + id;
        system = "system_" + id;
        presence = "presence_" + id;
        JSONObject channels = new JSONObject().put("messagingChannel", messaging)
                .put("notificationChannel", notification).put("systemChannel", system)
                .put("presenceChannel", presence).put("archiveInsertChannel", "archive_insert_" + id);
        // `commit` writes synchronously, so the service reads these keys and channels when it is
        // created.
        app.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).edit().putString("publishKey", "pub-key")
                .putString("subscribeKey", "sub-key").putString("secretKey", "secret-key").putString("uuid", ME)
                .putString("userUUID", ME).putString("authKey", "auth-key").putString("cipherKey", "")
                .putString("partnerUUID", PARTNER).putString("channels", channels.toString())
                .putBoolean("loggedin", true).commit();
        // channel names are static and read from the prefs only while unset
        for (PubnubChannel channel : PubnubChannel.values()) {
            channel.channelName = null;
        }
        // Static state survives between tests in the same JVM, so it is reset before each start;
        // `tearDown` clears `inForeground` again.
        PubnubService.pubnubConnected = false;
        ConnectionManagerService.inForeground = true;
        // The filter covers every action that `awaitBroadcast` is asked for below.
        IntentFilter filter = new IntentFilter(PubnubService.ACTION_SUBSCRIBE);
        filter.addAction(PubnubService.ACTION_CALLBACK_SUCCESS);
        filter.addAction(PubnubService.ACTION_CALLBACK_FAIL);
        filter.addAction(BaseActivity.setPartnerOnlineAction);
        filter.addAction(BaseActivity.setPartnerOfflineAction);
        filter.addAction(BaseActivity.terminateAction);
        app.registerReceiver(new Recorder(), filter);
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Stops the service so the next test starts a new one on its own channels.
            service.destroy();
        }
        ConnectionManagerService.inForeground = false;
    }

    private void startService() throws Exception {
        // Creates the service and delivers one start command with flags 0 and startId 1.
        service = Robolectric.buildService(PubnubService.class, new Intent(app, PubnubService.class))
                .create().startCommand(0, 1);
        // subscribed once the replacement counts this device on the channels
        awaitServer("/v2/presence/sub_key/sub-key/channel/" + messaging + "?state=1", ME);
        // The presence channel must also be subscribed before the partner's presence calls can
        // reach the service.
        awaitServer("/v2/presence/sub_key/sub-key/channel/" + presence + "?state=1", ME);
    }

    @Test
    public void startsWithTheStoredKeysAndChannelsAndSubscribes() throws Exception {
        startService();

        // The system channel, which carries admin commands, is subscribed as well.
        awaitServer("/v2/presence/sub_key/sub-key/channel/" + system + "?state=1", ME);
        // The notification channel's name came from the stored preferences.
        assertEquals(notification, PubnubChannel.NOTIF_CHANNEL.channelName);
        long end = System.currentTimeMillis() + WAIT_MS;
        // Waits for the service to set its static connected flag.
        while (!PubnubService.pubnubConnected && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(new StubPubnubClient((LifeOfTwo) app).isConnected());

        // killed by the system, the service is started again by its keep-alive alarm and publishes
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = null;
        // Keeps the last scheduled alarm whose intent carries "ALARM_RESTART_SERVICE_DIED"; alarms
        // without that extra leave `restart` as it was.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            restart = saved.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false) ? saved : restart;
        }
        service.destroy();
        // A fresh instance started from the alarm's intent with startId 2 stands in for the
        // restart by the system.
        service = Robolectric.buildService(PubnubService.class, restart).create().startCommand(0, 2);
        // A publish through the restarted instance must still be reported as successful.
        app.sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH).putExtra("msgId", "msg-3")
                .putExtra("jsonBody", MessageCodec.buildTextChatMessage("after the restart", ME))
                .putExtra("payloadType", "CHAT").putExtra("publishChannel", messaging));
        awaitBroadcast(PubnubService.ACTION_CALLBACK_SUCCESS, "msg-3");
    }

    @Test
    public void publishBroadcastReachesTheChannelsAndReportsSuccess() throws Exception {
        startService();
        String chat = MessageCodec.buildTextChatMessage("to the channel", ME);

        app.sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH).putExtra("jsonBody", chat)
                .putExtra("payloadType", "CHAT").putExtra("msgId", "msg-1")
                .putExtra("publishChannel", new String[]{messaging, PubnubChannel.ARCHIVE_INSERT_CHANNEL.channelName}));

        assertEquals("msg-1", awaitBroadcast(PubnubService.ACTION_CALLBACK_SUCCESS, "msg-1").getStringExtra("msgId"));
        // Each channel's history must contain the text.
        awaitServer("/v2/history/sub-key/sub-key/channel/" + messaging, "to the channel");
        awaitServer("/v2/history/sub-key/sub-key/channel/" + PubnubChannel.ARCHIVE_INSERT_CHANNEL.channelName, "to the channel");
    }

    @Test
    public void chatPublishReportsFailureWhenTheServerIsDown() throws Exception {
        startService();
        // `stop` reports whether the server ran in this process; it is restarted in `finally` so
        // that later tests have it.
        assertTrue("the PubNub replacement runs in this process", PubnubServer.stop());
        try {
            app.sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH).putExtra("msgId", "msg-2")
                    .putExtra("jsonBody", MessageCodec.buildTextChatMessage("lost", ME))
                    .putExtra("payloadType", "CHAT").putExtra("publishChannel", messaging));

            awaitBroadcast(PubnubService.ACTION_CALLBACK_FAIL, "msg-2");
        } finally {
            PubnubServer.start();
        }
    }

    @Test
    public void partnerMessageIsStoredAndBroadcastAndOneFromAStrangerIsDropped() throws Exception {
        // Built without being created and registered as both the home and the current activity, so
        // the service delivers to it.
        RecordingHome home = Robolectric.buildActivity(RecordingHome.class).get();
        ((LifeOfTwo) app).setHomeActivity(home);
        ((LifeOfTwo) app).setCurrentActivity(home);
        startService();

        // A chat whose sender is a stranger, a message of unknown type from the partner, and then
        // a partner chat; all three are published with the partner's uuid, so only the sender
        // field tells them apart.
        publish(messaging, MessageCodec.buildTextChatMessage("from a stranger", "stranger-uuid"));
        publish(messaging, "{\"type\":\"not-yet-known\",\"sender\":\"" + PARTNER + "\",\"lo2\":{}}");
        publish(messaging, MessageCodec.buildTextChatMessage("from my partner", PARTNER));

        Intent intent = awaitBroadcast(PubnubService.ACTION_SUBSCRIBE, "from my partner");
        assertEquals("CHAT", intent.getStringExtra("payloadType"));
        List<String> texts = new ArrayList<String>();
        for (Message2 message : ChatDatabase.newInstance(app).getRecentThread(0)) {
            texts.add(((ChatMessage) message).getText().toString());
        }
        // Only the partner's chat is stored; nothing from the stranger is stored or broadcast.
        assertEquals("[from my partner]", texts.toString());
        for (Intent other : received) {
            assertFalse(String.valueOf(other.getStringExtra("jsonBody")).contains("from a stranger"));
        }
    }

    @Test
    public void adminLogoutLogsOutAndForceUpdateOpensForceUpdate() throws Exception {
        startService();

        // An admin logout on the system channel starts `LoginActivity`, clears "loggedin" and
        // broadcasts `terminateAction`.
        publish(system, "{\"type\":\"admin\",\"lo2\":{\"adminType\":\"" + AdminCommand.LOGOUT.command + "\"}}");
        // `getNextStartedActivity` consumes each intent it returns, so the next wait sees the
        // activity started after this one.
        assertEquals(LoginActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).getBoolean("loggedin", true));
        awaitBroadcast(BaseActivity.terminateAction, null);

        publish(system, "{\"type\":\"admin\",\"lo2\":{\"adminType\":\"" + AdminCommand.FORCE_UPDATE.command + "\"}}");
        assertEquals(ForceUpdateActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
    }

    @Test
    public void partnerPresenceShowsOnlineAtStartThenOfflineAndOnlineAgain() throws Exception {
        // A subscribe with the partner's uuid and a heartbeat of 60 makes the server count the
        // partner present before the service starts, so the first presence state read is online.
        server("/v2/subscribe/sub-key/" + presence + "/0?tt=0&uuid=" + PARTNER + "&heartbeat=60");
        startService();
        awaitBroadcast(BaseActivity.setPartnerOnlineAction, null);

        // A leave call marks the partner gone.
        server("/v2/presence/sub_key/sub-key/channel/" + presence + "/leave?uuid=" + PARTNER);
        awaitBroadcast(BaseActivity.setPartnerOfflineAction, null);

        // Clearing drops the earlier online broadcast, which would otherwise satisfy the next wait
        // at once.
        received.clear();
        server("/v2/subscribe/sub-key/" + presence + "/0?tt=0&uuid=" + PARTNER + "&heartbeat=60");
        awaitBroadcast(BaseActivity.setPartnerOnlineAction, null);
    }

    @Test
    public void typingAndIdleArePublishedAsPresenceOnTheNotificationChannel() throws Exception {
        startService();

        app.sendBroadcast(new Intent(PubnubService.ACTION_SET_USER_TYPING));
        // The history answer is an array whose first element is the array of messages; the typing
        // presence carries this device as its sender.
        JSONArray typing = new JSONArray(awaitServer("/v2/history/sub-key/sub-key/channel/" + notification, "TYPING"));
        assertEquals("presence", typing.getJSONArray(0).getJSONObject(0).getString("type"));
        assertEquals(ME, typing.getJSONArray(0).getJSONObject(0).getString("sender"));

        app.sendBroadcast(new Intent(PubnubService.ACTION_SET_USER_IDLE));
        awaitServer("/v2/history/sub-key/sub-key/channel/" + notification, "IDLE");
    }

    @Test
    public void historyOfTheMessagingChannelIsFetchedAfterAPartnerChat() throws Exception {
        RecordingHome home = Robolectric.buildActivity(RecordingHome.class).get();
        ((LifeOfTwo) app).setHomeActivity(home);
        ((LifeOfTwo) app).setCurrentActivity(home);
        startService();

        // A chat from the partner makes the service fetch the messaging history and pass it to
        // `addMessages`.
        publish(messaging, MessageCodec.buildTextChatMessage("fetch the history", PARTNER));

        long end = System.currentTimeMillis() + WAIT_MS;
        while (home.history == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("no history fetched", home.history);
        assertTrue(home.history.toString().contains("fetch the history"));
    }

    @Test
    public void serverTimeSetsTheOffset() throws Exception {
        // `Long.MIN_VALUE` marks the offset as unset, and the loop below waits until the service
        // replaces it.
        PubnubService.serverTimeOffset = Long.MIN_VALUE;
        startService();

        long end = System.currentTimeMillis() + WAIT_MS;
        while (PubnubService.serverTimeOffset == Long.MIN_VALUE && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // the replacement runs on this clock: the offset is close to zero (timetoken units, 10^-7 s)
        assertTrue("offset " + PubnubService.serverTimeOffset, Math.abs(PubnubService.serverTimeOffset) < 50000000L);
    }

    /** The partner's (or the server's) publish through the replacement. */
    private static void publish(String channel, String json) throws Exception {
        // `URLEncoder` turns spaces into "+", which a path does not read as a space, so they are
        // rewritten; for example, "a b" becomes "a+b" and then "a%20b".
        String message = URLEncoder.encode(json, "UTF-8").replace("+", "%20");
        // PubNub's REST publish path, sent with the partner's uuid, so the service sees it as
        // coming from the partner's device.
        server("/publish/pub-key/sub-key/0/" + channel + "/0/" + message + "?uuid=" + PARTNER);
    }

    private static String server(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        InputStream in = connection.getInputStream();
        try {
            // The "\\A" delimiter makes the whole body a single token; an empty body makes `next`
            // throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    private static String awaitServer(String path, String expected) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        // Idles first so the service's pending work reaches the server before the first query.
        shadowOf(Looper.getMainLooper()).idle();
        String answer = server(path);
        // Queries again every 50 ms until the answer contains the expected text or the deadline
        // passes, then asserts and returns the last answer.
        while (!answer.contains(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            answer = server(path);
        }
        assertTrue(path + " answers " + answer, answer.contains(expected));
        return answer;
    }

    /** The first recorded broadcast of this action whose jsonBody or msgId contains text (any if null). */
    private Intent awaitBroadcast(String action, String text) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                // `msgId` and `jsonBody` are joined so that one text can match either, which lets
                // callers search by message id or by message content.
                String extras = intent.getStringExtra("jsonBody") + " " + intent.getStringExtra("msgId");
                // Returns the first match in the order the broadcasts arrived; a null text accepts
                // any broadcast with the action.
                if (action.equals(intent.getAction()) && (text == null || extras.contains(text))) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        fail("no broadcast " + action + " " + text);
        // Never reached, because `fail` throws; the line only satisfies the compiler.
        return null;
    }

    private Intent awaitStartedActivity() throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        // Each call takes the next started activity from the application's queue.
        Intent started = shadowOf(app).getNextStartedActivity();
        while (started == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no activity started", started);
        return started;
    }
}
