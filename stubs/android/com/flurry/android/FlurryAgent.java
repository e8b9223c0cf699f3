/*
 * Stand-in for com.flurry.android.FlurryAgent of the Flurry Analytics SDK (the 5.x/6.x API, the
 * last with onStartSession(Context, String); no such Flurry is served). Analytics is an outside
 * service the app only reports to, so every call is taken and dropped (events are written to the
 * debug log).
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = FlurryAgent.class.getSimpleName();

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean isEnabled) {
    }

    public static void setLogLevel(int logLevel) {
    }

    public static void setLogEvents(boolean logEvents) {
    }

    public static void setVersionName(String versionName) {
    }

    public static void setUserId(String userId) {
    }

    public static void setGender(byte gender) {
    }

    public static void setAge(int age) {
    }

    public static synchronized void init(Context context, String apiKey) {
    }

    @Deprecated
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static FlurryEventRecordStatus logEvent(String eventId) {
        Log.d(TAG, "event " + eventId);
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    public static FlurryEventRecordStatus logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "event " + eventId + " " + parameters);
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }
}
