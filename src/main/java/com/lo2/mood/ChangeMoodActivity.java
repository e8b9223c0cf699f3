/*
 * Shows a full-screen mood chooser, publishes the picked mood, then briefly shows that mood's
 * definition before closing. onCreate lists the moods in the static order below and checks the
 * mood last saved in the shared preferences. A tap goes through MoodItemClickListener to postMood,
 * which publishes via a PubnubService broadcast, sends a push through TwyxtApi and saves the mood
 * as a profile setting. When a MOOD payload reaches onPartnerStatusChanged, the message is stored
 * and the preference updated. The selector is then swapped for the definition panel, and
 * ReturnHomeRunnable finishes the activity after a delay.
 */
package com.lo2.mood;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lo2.base.BaseActivity;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.helpers.StringUtils;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.database.ChatDatabase;
import com.lo2.message.MessageStatus;
import com.lo2.message.MessageType;
import com.lo2.e.message.MoodMessage;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;
import com.lo2.profile.ProfileField;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChangeMoodActivity extends BaseActivity {

    /**
     * Preference file holding the current mood, its time and the user's identifiers. It is opened
     * in onCreate, so postMood and onPartnerStatusChanged rely on onCreate having run.
     */
    private SharedPreferences preferences2;

    /**
     * Only one of these three panels is visible at a time: the selector at start, then one of the
     * two definition panels.
     */
    private RelativeLayout moodSelectContent;
    private FrameLayout moodDefContent;
    private FrameLayout moodCoffeeTimeContent;

    /**
     * Shared by the adapter and MoodItemClickListener, which maps a tapped row back through
     * moods.get(position), so both see the same order. Insertion order below is the row order. It
     * holds 27 constants; COFFEETIME and CHRISTMASTIME are never offered.
     */
    static ArrayList<Mood> moods = new ArrayList<Mood>();

    /**
     * Set by MoodItemClickListener just before it calls postMood.
     */
    Mood selectedMood = null;

    static {
        moods.add(Mood.BEMYVALENTINE);
        moods.add(Mood.THINKINGOFYOU);
        moods.add(Mood.WISHYOUWEREHERE);
        moods.add(Mood.INLOVE);
        moods.add(Mood.HAPPY);
        moods.add(Mood.BUSY);
        moods.add(Mood.SAD);
        moods.add(Mood.MEH);
        moods.add(Mood.SUPERHAPPY);
        moods.add(Mood.STRESSED);
        moods.add(Mood.HUNGRY);
        moods.add(Mood.SLEEPY);
        moods.add(Mood.HORNY);
        moods.add(Mood.FURIOUS);
        moods.add(Mood.BORED);
        moods.add(Mood.STUCKINTRAFFIC);
        moods.add(Mood.BEAUTYTIME);
        moods.add(Mood.EXERCISETIME);
        moods.add(Mood.SICK);
        moods.add(Mood.TRAVELING);
        moods.add(Mood.COOKING);
        moods.add(Mood.LETSGETROMANTIC);
        moods.add(Mood.CUDDLETIME);
        moods.add(Mood.BATHTIME);
        moods.add(Mood.TOTHEBEACH);
        moods.add(Mood.TVTIME);
        moods.add(Mood.WORKING);
    }

    // Cancel button used to close mood box
    public void onClickCancel(View view) {

        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.mood_overlay);
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        preferences2 = getSharedPreferences("Twyxt",
                Context.MODE_PRIVATE);


        // The saved value is a mood's idRes string, as written in onPartnerStatusChanged. Null
        // means nothing was saved and leaves currentMood null.
        String moodCodeStr = preferences2.getString("currentMood",
                null);
        Mood currentMood =
                moodCodeStr == null ? null : MoodMessage.parseMood(moodCodeStr, this);
        MoodAdapter adapter = new MoodAdapter(this, R.layout.mood_row, moods, currentMood);

        // mood definition display

        moodDefContent = (FrameLayout) findViewById(R.id.moodDefContent);
        moodCoffeeTimeContent = (FrameLayout) findViewById(R.id.moodCoffeeTimeDefContent);
        moodSelectContent = (RelativeLayout) findViewById(R.id.moodSelectContent);
        moodDefContent.setVisibility(FrameLayout.GONE);
        moodCoffeeTimeContent.setVisibility(FrameLayout.GONE);
        moodSelectContent.setVisibility(FrameLayout.VISIBLE);

        ImageView moodEmoticon =
                (ImageView) findViewById(R.id.current_mood_icon);
        if (currentMood != null) {
            moodEmoticon.setImageResource(currentMood.iconRes);
        }
        ListView moodLv = (ListView) findViewById(R.id.moodlist);
        // Width is 4/5 of the screen width and height is 3/4 of the screen height. Multiplying
        // before dividing keeps integer division from truncating early: 1080 gives 864, and 1920
        // gives 1440.
        RelativeLayout.LayoutParams layoutparams =
                new RelativeLayout.LayoutParams(HomeActivity.screenWidth * 4 / 5,
                        HomeActivity.screenHeight * 3 / 4);
        layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        moodLv.setLayoutParams(layoutparams);
        moodLv.setAdapter(adapter);
        // indexOf gives -1 when currentMood is null or not in the list, such as COFFEETIME.
        moodLv.setSelection(moods.indexOf(currentMood));

        moodLv.setOnItemClickListener(new MoodItemClickListener(this));

        // makes the overlay clickable so it swallows clicks
        findViewById(R.id.moodOverlay).setOnClickListener(null);

        String userEmail = preferences2.getString("userLO2Email", "");
        String partnerEmail = preferences2.getString("partnerTwyxtUsername", "");
    }

    /**
     * Does nothing for null. Three sends follow, none waiting on another: a publish broadcast to
     * both channels, a push on the push channel, and a settings update storing the mood's idRes
     * string under CURRENT_MOOD. The on-screen change waits for the MOOD payload in
     * onPartnerStatusChanged.
     */
    void postMood(Mood mood) {
        // post mood to network now
        if (mood != null) {

            String moodDesc = getString(mood.idRes);
            // Falls back to a fixed placeholder when no user id is stored, so the message is still
            // built.
            String username = preferences2.getString("userUUID", "uuid-not-found");

            String messageBody = MessageCodec.buildMoodMessage(moodDesc, username);

            // publish to both the messaging and the archive channel
            Intent nowIntent = new Intent(PubnubService.ACTION_PUBLISH);
            nowIntent.putExtra("jsonBody", messageBody)
                    .putExtra("payloadType", FeedItemType.MOOD.name())
                    .putExtra("publishChannel", new String[]{PubnubChannel.MESSAGING_CHANNEL.channelName, PubnubChannel.ARCHIVE_INSERT_CHANNEL.channelName});
            sendBroadcast(nowIntent);

            String pushFirstName = TwyxtPrefs.getUserFirstNameOrDefault(this);
            String chatPushNotification = MessageCodec.buildPushNotificationSimple(MessageType.MOOD, StringUtils.urlEncode(getString(R.string.push_mood)), pushFirstName, getApplicationContext());
            TwyxtApi.sendPush(TwyxtPrefs.getUserEmail(ChangeMoodActivity.this),
                    TwyxtPrefs.getAccessToken(ChangeMoodActivity.this),
                    chatPushNotification, PubnubChannel.PUSH_CHANNEL.channelName, new PushSendCallback(ChangeMoodActivity.this));

            // save it to the server.
            HashMap<ProfileField, String> settingsMap = new HashMap<ProfileField, String>();
            settingsMap.put(ProfileField.CURRENT_MOOD, getString(mood.idRes));
            TwyxtApi.updateSettings(TwyxtPrefs.getUserEmail(this), TwyxtPrefs.getAccessToken(this), settingsMap, new MoodUpdateCallback(ChangeMoodActivity.this));

            // show toast
            showToast("Posting your mood...");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onSyncRequested(Intent intent) {
    }

    @Override
    protected void onChatMessage(Intent intent) {
    }

    @Override
    protected void onPartnerStatusChanged(Intent intent) {
        // Any other payload type is ignored, leaving the selector open.
        String payloadType = intent.getStringExtra("payloadType");
        if (FeedItemType.MOOD.name().equals(payloadType)) {
            String messageBody = intent.getStringExtra("jsonBody");
            MoodMessage moodMessage = MessageCodec
                    .parseMoodMessage(messageBody, MessageStatus.SENDING, this);

            ChatDatabase db = ChatDatabase.newInstance(this);
            db.addMessage(moodMessage);

            // b/c we sent the message, we need to notify the UI in order to show it.
            sendBroadcast(new Intent(PubnubService.ACTION_REFRESH_MESSENGER));

            Mood mood = moodMessage.getMood();
            // Stores the mood's idRes string, the form onCreate parses back, plus the time in
            // milliseconds. commit writes before the UI changes below.
            preferences2.edit().putString("currentMood", getString(mood.idRes)).putLong("currentMoodTime", System.currentTimeMillis()).commit();
            moodSelectContent.setVisibility(FrameLayout.GONE); // Hide the mood selector

            // Show the definition of the chosen mood
            if (mood == Mood.COFFEETIME) {
                // COFFEETIME has its own panel in the layout, so none of its text resources are
                // set here.
                moodCoffeeTimeContent.setVisibility(FrameLayout.VISIBLE);
            } else {
                moodDefContent.setVisibility(FrameLayout.VISIBLE);
                ((TextView) findViewById(R.id.moodDefTitle)).setText(mood.titleRes);
                ((TextView) findViewById(R.id.moodPronunciation)).setText(mood.pronunciationRes);
                ((TextView) findViewById(R.id.moodDefinition)).setText(mood.meaningRes);
                ((ImageView) findViewById(R.id.chosenMoodImage)).setImageResource(mood.iconRes);
            }
            // Closes the activity after 8 seconds for COFFEETIME and after 3 seconds for any other
            // mood.
            new Handler().postDelayed(new ReturnHomeRunnable(this), mood == Mood.COFFEETIME ? 8000 : 3000);
            // Logs the chosen mood's idRes string as MOOD_TYPE on the analytics MOOD event.
            Map<String, String> params = new HashMap<String, String>();
            params.put("MOOD_TYPE", getString(mood.idRes));
            FlurryAgent.logEvent("MOOD", params);
        }
    }

    @Override
    protected void onPartnerEventReceived(Intent intent) {
        // Any partner event arriving while this screen is open is reported as a posting failure.
        showToast("Error posting mood");
    }

    @Override
    public void onBackPressed() {
        // Back closes the chooser with no result set, unlike ReturnHomeRunnable, which sets
        // RESULT_OK.
        finish();
    }
}
