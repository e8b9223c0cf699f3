/*
 * Turns incoming push messages into a single system notification. A message produces a
 * notification only when the user is logged in, the app is not in the foreground or has no
 * HomeActivity, and it carries an activityType. The type picks the notification title, mostly from
 * string resources that include the partner's display name. showNotification builds a notification
 * that opens LoginActivity, and the wake lock taken by GcmBroadcastReceiver is released at the end
 * of every path.
 */
package com.lo2.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lo2.base.LifeOfTwo;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.login.LoginActivity;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;
import com.lo2.pubnub.ConnectionManagerService;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    public static final String TAG = GcmIntentService.class.getSimpleName();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Bundle bundle = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // The loc-key text is kept as the fallback title for types not listed in the switch.
        String pushMessage = bundle.getString("loc-key");

        String partnerDisplayName = TwyxtPrefs.getPartnerDisplayName(getApplicationContext());
        String gcmType = bundle.getString("activityType");

        Log.d(TAG,"GCM message received: " + pushMessage + " " + gcmType);

        final HomeActivity activity = ((LifeOfTwo) getApplicationContext()).getHomeActivity();

        Log.d(TAG, "GCM message isuserLoggedIn " + TwyxtPrefs.isLoggedIn(getApplicationContext()));

        if (TwyxtPrefs.isLoggedIn(getApplicationContext())) {

            // When the app is in the foreground with a HomeActivity, no notification is shown
            // here.
            if (!ConnectionManagerService.inForeground || activity == null) {
            if (gcmType == null) {
                /* do not show or do anything */
            } else {
                switch (gcmType) {
                    case "bomb":
                        pushMessage = getString(R.string.push_urgent, partnerDisplayName);
                        break;

                    case "mood":
                        pushMessage = getString(R.string.push_mood, partnerDisplayName);
                        break;

                    case "sticker":
                        pushMessage = getString(R.string.push_sticker);
                        break;
                    case "location":
                        pushMessage = getString(R.string.push_location, partnerDisplayName);
                        break;
                    case "chat":
                        // Message text is shown only if the user turned on settingsShowPushMsg,
                        // which defaults to false.
                        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .getBoolean("settingsShowPushMsg", false)) {
                            // The raw alert is the first choice; if it parses as JSON its loc-key
                            // replaces it, and if parsing fails the raw string is kept.
                            pushMessage = bundle.getString("alert");

                            try {
                                pushMessage = new JSONObject(bundle.getString("alert")).getString("loc-key");
                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }

                            // Blank or missing text falls back to the generic message.
                            if (pushMessage == null || "".equals(pushMessage.trim())) {
                                pushMessage = getString(R.string.push_message, partnerDisplayName);
                            }
                        } else {
                            pushMessage = getString(R.string.push_message, partnerDisplayName);
                        }
                        break;

                    case "calendar":
                        pushMessage = getString(R.string.push_calendar, partnerDisplayName);
                        break;

                    default:
                        // Only an empty or missing loc-key is replaced: first by the loc-key
                        // inside the alert JSON, otherwise by a fixed fallback text.
                        if ("".equals(pushMessage) || pushMessage == null) {
                            try {
                                pushMessage = new JSONObject(bundle.getString("alert")).getString("loc-key");
                            } catch (JSONException | NullPointerException e) {
                                pushMessage = "New message";
                                e.printStackTrace();
                            }
                        }
                        break;
                }

                // Called with empty body text, a count of 0 and isBomb false, so the title carries
                // the whole message and the regular push sound is used.
                showNotification(getApplicationContext(), pushMessage, "", 0, "", false);
            }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    private void showNotification(Context context, String title, String text, int pushCount,
                                  String chatTimeStamp, boolean isBomb) {
        long when = System.currentTimeMillis();
        // Tapping the notification goes through LoginActivity, bringing an existing instance to
        // the front rather than stacking a new one.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("jsonBody", chatTimeStamp);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri;

        // Sounds are addressed as android.resource URIs built from the package name and the raw
        // resource id.
        if (isBomb) {
            soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://com.lo2.messenger/" + R.raw.urgent_message);
        } else {
            soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://com.lo2.messenger/" + R.raw.push);
        }

        Notification notification;

        Notification.Builder builder =
                new Notification.Builder(context)
                        .setContentText(text)
                        .setContentTitle(title)
                        .setTicker(title)
                        .setSmallIcon(R.drawable.icon)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                        .setContentIntent(contentIntent)
                        .setNumber(pushCount);

        // build() and BigTextStyle need API 16; older versions fall back to getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setStyle(new Notification.BigTextStyle()
                    .bigText(text));

            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 means each new push replaces the previous notification instead of adding
        // another.
        mNM.notify(1, notification);
    }
}
