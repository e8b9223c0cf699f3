package com.lo2.messenger;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.lo2.e.message.KissKind;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

/**
 * Publishes one step of the kiss gesture on the messaging channel: TOUCH_DOWN and TOUCH_UP while
 * a side holds the sign, KISS when both held it. Only the completed kiss goes to the archive too,
 * so it shows in the history; its publish callback stores the kiss row.
 */
class SendKissTask extends AsyncTask<KissKind, Void, Void> {

    final HomeActivity activity;

    SendKissTask(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(KissKind... kinds) {
        KissKind kind = kinds[0];
        Log.d("KISS", "send " + kind);
        String jsonBody = MessageCodec.buildKissMessage("", kind, TwyxtPrefs.getUserUuid(activity));

        Intent publish = new Intent(PubnubService.ACTION_PUBLISH)
                .putExtra("jsonBody", jsonBody)
                .putExtra("payloadType", FeedItemType.KISS.name());
        if (kind == KissKind.KISS || kind == KissKind.SMOOCH) {
            publish.putExtra("publishChannel", new String[] {PubnubChannel.MESSAGING_CHANNEL.channelName,
                    PubnubChannel.ARCHIVE_INSERT_CHANNEL.channelName});
        } else {
            publish.putExtra("publishChannel", PubnubChannel.MESSAGING_CHANNEL.channelName);
        }
        activity.sendBroadcast(publish);
        return null;
    }
}
