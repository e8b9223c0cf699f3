package com.lo2.messenger;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.lo2.freeze.IceActivity;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.message.MessageType;
import com.lo2.messenger.emoticons.EmptyJsonHandler;
import com.lo2.mood.ChangeMoodActivity;
import com.lo2.network.TwyxtApi;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;
import com.lo2.urgentmessage.BombActivity;

/**
 * Carries out the carousel button that was tapped: freeze, mood and urgent message open their
 * screens, spank is published straight away. The location button has its own handler,
 * HomeActivity.onClickMap, because it first asks for the location permission.
 */
class CarouselActionRunnable implements Runnable {

    final HomeActivity activity;
    final View button;

    CarouselActionRunnable(HomeActivity activity, View button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void run() {
        int id = button.getId();
        Log.d(HomeActivity.logTag2, "carousel action " + id);
        if (id == R.id.newIce) {
            activity.startActivity(new Intent(activity, IceActivity.class));
        } else if (id == R.id.newMood) {
            activity.startActivity(new Intent(activity, ChangeMoodActivity.class));
        } else if (id == R.id.newUrgent) {
            // Without a "type" extra BombActivity opens in SEND mode.
            activity.startActivity(new Intent(activity, BombActivity.class));
        } else if (id == R.id.newSpank) {
            sendSpank();
        }
    }

    /**
     * The publish result comes back through MessengerFragment.onCallbackSuccess/Failure, which
     * stores the sent spank or shows a connection error.
     */
    private void sendSpank() {
        String jsonBody = MessageCodec.buildSpankMessage(TwyxtPrefs.getUserUuid(activity));
        activity.sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH)
                .putExtra("jsonBody", jsonBody)
                .putExtra("payloadType", FeedItemType.SPANK.name())
                .putExtra("publishChannel", new String[] {PubnubChannel.MESSAGING_CHANNEL.channelName,
                        PubnubChannel.ARCHIVE_INSERT_CHANNEL.channelName}));

        String firstName = TwyxtPrefs.getUserFirstNameOrDefault(activity);
        String push = MessageCodec.buildPushNotificationSimple(MessageType.SPANK,
                activity.getString(R.string.push_spank, firstName), firstName, activity);
        TwyxtApi.sendPush(TwyxtPrefs.getUserEmail(activity), TwyxtPrefs.getAccessToken(activity), push,
                PubnubChannel.PUSH_CHANNEL.channelName, new EmptyJsonHandler());
    }
}
